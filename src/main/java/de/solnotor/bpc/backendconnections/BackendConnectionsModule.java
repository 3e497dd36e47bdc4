/*
 * Holds the backend connection module: a map of instance types that the constructor fills with the
 * identity provider type only, and the instances kept in the inherited moduleInstances map. Each
 * setConfiguration call runs loadModuleInstances. It reads the stored instance settings from the
 * module manager and syncs the instance map to them. It creates and persists the identity provider
 * instance from defaults when that instance is missing, then fires an event. Changes to
 * moduleInstances here are synchronized on the map itself. setModuleBundle must be called before
 * setConfiguration, because the event is fired through the bundle's context.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleConfigurationNotFoundException;
import de.solnotor.bpc.core.auth.IdentityProviderInstanceType;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.AbstractModuleInstance;
import de.solnotor.bpc.util.MapUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * The module "backendconnection": its instances are the connections to backends (e.g. the
 * identity provider or an HTTP backend used by the HTTP proxy), typed by
 * {@link BackendConnectionsInstanceType}. When it is loaded it creates its stored instances and
 * the identity provider instance if there is none yet.
 */
public class BackendConnectionsModule extends AbstractInstantiableModule {

    private static final Logger LOGGER = LogManager.getLogger(BackendConnectionsModule.class);

    /**
     * Also handed to each instance type for its default configuration and sent with the loaded
     * event.
     */
    public static final String MODULE_ID = "backendconnection";

    /**
     * The id of the instance holding the identity provider settings.
     */
    public static final String IDENTITY_PROVIDER_INSTANCE_ID = IdentityProviderInstanceType.NAME;

    /**
     * Source of the stored instance settings and the persistence of a newly created identity
     * provider instance.
     */
    private final ModuleManager moduleManager;
    /**
     * Instance types by name; filled only in the constructor and only read afterwards.
     */
    private final Map<String, BackendConnectionsInstanceType> instanceTypes;

    private ModuleConfiguration configuration;
    private Bundle moduleBundle;

    public BackendConnectionsModule(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
        this.instanceTypes = new HashMap<>();
        // The only registered type, so getSupportedInstanceTypes returns just its name.
        BackendConnectionsInstanceType identityProviderInstanceType = new IdentityProviderInstanceType();
        this.instanceTypes.put(identityProviderInstanceType.getName(), identityProviderInstanceType);
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "Backend Connections";
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Set on every load and reload, so the instances are brought in line with the stored ones
     * each time.
     */
    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        this.configuration = moduleConfiguration;
        // Runs on every set, including reloads, so changed or removed stored instances take effect
        // here.
        loadModuleInstances();
    }

    @Override
    public Bundle getModuleBundle() {
        return moduleBundle;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        this.moduleBundle = moduleBundle;
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        destroyModuleInstances();
    }

    /**
     * @return the default settings of the instance type, or null for a type without defaults
     */
    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        // An unknown name gives null, e.g. "none" from instanceTypeOf.
        BackendConnectionsInstanceType backendConnectionsInstanceType = instanceTypes.get(instanceType);
        return backendConnectionsInstanceType == null ? null : backendConnectionsInstanceType.getDefaultInstanceConfiguration(MODULE_ID);
    }

    @Override
    public boolean usesInstanceTypes() {
        return true;
    }

    @Override
    public Set<String> getSupportedInstanceTypes() {
        // A copy, so callers cannot change the registered types through it.
        return new HashSet<>(instanceTypes.keySet());
    }

    @Override
    public ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration moduleConfiguration) throws ModuleConfigurationNotFoundException {
        LOGGER.info("createModuleInstance instanceId={}, instanceType={}", instanceId, instanceType);
        // A null configuration is rejected before anything is put into the map.
        if (moduleConfiguration == null) {
            throw new ModuleConfigurationNotFoundException(MODULE_ID, instanceId);
        }
        ModuleInstance moduleInstance = new BackendConnectionInstance(this, instanceId, instanceType, moduleConfiguration);
        // Reentrant: loadModuleInstances already holds this lock when it creates the identity
        // provider instance.
        synchronized (moduleInstances) {
            moduleInstances.put(instanceId, moduleInstance);
        }
        return moduleInstance;
    }

    @Override
    public void moduleInstanceCreated(ModuleInstance moduleInstance) {
        LOGGER.info("moduleInstanceCreated moduleInstance={}", moduleInstance);
    }

    @Override
    public void moduleInstanceUpdated(ModuleInstance moduleInstance) {
        LOGGER.info("moduleInstanceUpdated moduleInstance={}", moduleInstance);
    }

    @Override
    public void moduleInstanceDeleted(ModuleInstance moduleInstance) {
        LOGGER.info("moduleInstanceDeleted moduleInstance={}", moduleInstance);
        synchronized (moduleInstances) {
            moduleInstances.remove(moduleInstance.getModuleId());
        }
    }

    /**
     * Creates or updates the instances from their stored settings and drops the ones no longer
     * stored, creates the identity provider instance from its defaults if it is missing, then
     * announces that the instances are done.
     */
    private void loadModuleInstances() {
        LOGGER.info("loadModuleInstances");
        try {
            // Read outside the lock; only the sync and the identity provider check run under it.
            Map<String, ModuleConfiguration> storedConfigurations = moduleManager.getModuleInstanceConfiguration(this);
            synchronized (moduleInstances) {
                syncModuleInstances(storedConfigurations, BackendConnectionsModule::instanceTypeOf);
                // Checked after the sync, so a stored identity provider instance keeps its stored
                // settings and only a missing one is made from defaults.
                if (!moduleInstances.containsKey(IDENTITY_PROVIDER_INSTANCE_ID)) {
                    LOGGER.info("Creating the identity provider instance '{}' from its defaults.", IDENTITY_PROVIDER_INSTANCE_ID);
                    BackendConnectionsInstanceType identityProviderInstanceType = instanceTypes.get(IdentityProviderInstanceType.NAME);
                    ModuleConfiguration defaultConfiguration = identityProviderInstanceType.getDefaultInstanceConfiguration(MODULE_ID);
                    ModuleInstance moduleInstance = createModuleInstance(IDENTITY_PROVIDER_INSTANCE_ID, identityProviderInstanceType.getName(), defaultConfiguration);
                    // The instance gets the configuration returned by
                    // manageConfigurationPersistence, not the bare defaults.
                    moduleInstance.setConfiguration(moduleManager.manageConfigurationPersistence(moduleInstance, defaultConfiguration));
                }
            }
        } catch (Exception ex) {
            // A failure stops the remaining sync steps; it is only logged, and the event below is
            // still fired.
            LOGGER.error("Failed to load the backend connection instances.", ex);
        }

        // The tracker is closed after the single event; if moduleBundle is still null, the
        // exception is caught and logged like any other.
        try (BpcServicesTracker<EventManager> eventManagerTracker = new BpcServicesTracker<>(moduleBundle.getBundleContext(), EventManager.class)) {
            // Carries the module id and the module itself, so listeners can reach its instances.
            eventManagerTracker.getService().fireEvent(
                    "de/solnotor/bpc/core/backendModuleLoadedAndAutoCreateModuleInstancesDone",
                    MapUtil.mapOf("moduleId", MODULE_ID, "module", this));
        } catch (Exception ex) {
            LOGGER.error("Failed to fire the event that the backend connection instances are done.", ex);
        }
    }

    private static String instanceTypeOf(ModuleConfiguration moduleConfiguration) {
        // Only ModuleConfigurationImpl carries an instance type; any other configuration maps to
        // "none", which matches no registered type.
        return moduleConfiguration instanceof ModuleConfigurationImpl
                ? ((ModuleConfigurationImpl) moduleConfiguration).getInstanceType()
                : "none";
    }

    /**
     * A backend connection: its id, type and settings.
     */
    private static class BackendConnectionInstance extends AbstractModuleInstance {

        /**
         * Kept as given; createModuleInstance does not check it against the registered types.
         */
        private final String instanceType;

        BackendConnectionInstance(BackendConnectionsModule parentModule, String instanceId, String instanceType, ModuleConfiguration configuration) {
            super(parentModule, configuration, instanceId);
            this.instanceType = instanceType;
        }

        @Override
        public String getInstanceType() {
            return instanceType;
        }
    }
}
