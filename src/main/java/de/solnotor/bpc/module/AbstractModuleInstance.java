package de.solnotor.bpc.module;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * Base of module instances: the instance id is its module id, and it listens to the changes of
 * its configuration ({@link #propertyChange(PropertyChangeEvent)}).
 */
public abstract class AbstractModuleInstance implements ModuleInstance, PropertyChangeListener {

    private static final Logger LOGGER = LogManager.getLogger(AbstractModuleInstance.class);

    private final InstantiableModule parentModule;

    private final String instanceId;

    private ModuleConfiguration configuration;

    private Bundle moduleBundle;

    private boolean destroyed;

    protected AbstractModuleInstance(InstantiableModule parentModule, ModuleConfiguration configuration, String instanceId) {
        this.parentModule = parentModule;
        this.instanceId = instanceId;
        // Registers this as listener while a subclass constructor has not yet run, so an
        // overriding propertyChange may see unset subclass fields.
        setConfiguration(configuration);
    }

    @Override
    public InstantiableModule getParentModule() {
        return this.parentModule;
    }

    @Override
    public String getModuleId() {
        // The instance id serves as module id and as module name.
        return this.instanceId;
    }

    @Override
    public String getModuleName() {
        return this.instanceId;
    }

    /**
     * @return the instance type of the configuration, "none" if it has none
     */
    @Override
    public String getInstanceType() {
        // Only a ModuleConfigurationImpl knows its instance type; any other configuration, e.g. a
        // SimpleModuleConfig, gives "none".
        if (this.configuration instanceof ModuleConfigurationImpl) {
            return ((ModuleConfigurationImpl) this.configuration).getInstanceType();
        }
        return "none";
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        return this.configuration;
    }

    /**
     * Moves the change listener from the old configuration to the new one.
     */
    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        // The old configuration must stop notifying this instance before the new one is set; null
        // is allowed either way.
        if (this.configuration != null) {
            this.configuration.removePropertyChangeListener(this);
        }
        this.configuration = moduleConfiguration;
        if (moduleConfiguration != null) {
            moduleConfiguration.addPropertyChangeListener(this);
        }
    }

    /**
     * @return the bundle set for the instance, else the parent module's bundle
     */
    @Override
    public Bundle getModuleBundle() {
        // The parent's bundle is read at each call, so a later change of it is seen while no own
        // bundle is set.
        return this.moduleBundle != null ? this.moduleBundle : this.parentModule.getModuleBundle();
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        this.moduleBundle = moduleBundle;
    }

    /**
     * Called for each changed setting of the configuration (property name = setting name).
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        LOGGER.debug("{}: setting '{}' changed", this.instanceId, evt.getPropertyName());
    }

    /**
     * Stops listening and destroys the configuration (once).
     */
    @Override
    public void destroy() {
        // With no configuration nothing happens and destroyed stays false; setConfiguration still
        // works after destroy and registers the listener again.
        if (!this.destroyed && this.configuration != null) {
            this.destroyed = true;
            this.configuration.removePropertyChangeListener(this);
            this.configuration.destroy();
        }
    }

    @Override
    public void deleteInstance() {
        // Deleting does nothing beyond destroy here.
        destroy();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{parentModule=" + this.parentModule.getModuleId() + ", instanceId=" + this.instanceId + '}';
    }
}
