package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;

/**
 * Helpers about module configurations as the configuration REST resources present them.
 */
public final class ConfigurationEndpoint {

    /**
     * The setting with the display name of a module instance.
     */
    public static final String SETTING_MODULE_INSTANCE_NAME = "moduleInstanceName";

    private ConfigurationEndpoint() {
    }

    /**
     * @return the display name of the module instance, else its instance id, else null
     */
    public static String getModuleInstanceName(ModuleConfiguration moduleConfiguration) {
        String name = moduleConfiguration.getSettingValue(SETTING_MODULE_INSTANCE_NAME).asTrimmedString(null);
        // A blank name counts as missing. Only a ModuleConfigurationImpl falls back to its
        // instance id; other configurations return the null or empty name.
        if ((name == null || name.isEmpty()) && moduleConfiguration instanceof ModuleConfigurationImpl) {
            name = ((ModuleConfigurationImpl) moduleConfiguration).getInstanceId();
        }
        return name;
    }
}
