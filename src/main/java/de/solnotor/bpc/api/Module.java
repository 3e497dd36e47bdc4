package de.solnotor.bpc.api;

import org.osgi.framework.Bundle;

/**
 * A BPC module, loaded into the {@link ModuleManager} by its bundle's ModuleActivator.
 */
public interface Module {

    /**
     * For a ModuleInstance this is the instance id.
     */
    String getModuleId();

    String getModuleName();

    ModuleConfiguration getConfiguration();

    void setConfiguration(ModuleConfiguration moduleConfiguration);

    /**
     * The default settings of the module: settings missing in its stored configuration are added
     * from them, and their protected custom fields ("_...") are taken over. Read when the module is
     * loaded, usually built with the ModuleConfigurationBuilder from a JSON file of its bundle.
     *
     * @return the default settings, or null if the module has none
     */
    default ModuleConfiguration getDefaultConfiguration() {
        // Null means the stored configuration is used as it is, with nothing added or taken over.
        return null;
    }

    /**
     * @return the bundle the module comes from
     */
    Bundle getModuleBundle();

    void setModuleBundle(Bundle moduleBundle);

    /**
     * Releases the module's resources when it is unloaded.
     */
    void destroy();
}
