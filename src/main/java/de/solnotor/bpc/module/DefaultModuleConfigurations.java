package de.solnotor.bpc.module;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The default settings of modules and module instances, as the modules provide them
 * ({@link Module#getDefaultConfiguration()},
 * {@link InstantiableModule#getDefaultInstanceConfiguration(String)}), and their merge into a
 * stored configuration.
 */
public final class DefaultModuleConfigurations {

    private static final Logger LOGGER = LogManager.getLogger(DefaultModuleConfigurations.class);

    private static final DefaultModuleConfigurations INSTANCE = new DefaultModuleConfigurations();

    private DefaultModuleConfigurations() {
    }

    public static DefaultModuleConfigurations getInstance() {
        return INSTANCE;
    }

    /**
     * @return the default settings of the module itself; without any an empty configuration
     */
    public ModuleConfiguration getForModule(Module module) {
        ModuleConfiguration defaultConfiguration = module.getDefaultConfiguration();
        // An empty configuration lets callers merge without null checks; nothing of it is
        // persisted.
        return defaultConfiguration == null ? new SimpleModuleConfig(null) : defaultConfiguration;
    }

    /**
     * @return the default settings of the module's instances of the type; without any an empty
     *         configuration
     */
    public ModuleConfiguration getForModuleInstance(InstantiableModule instantiableModule, String instanceType) {
        ModuleConfiguration defaultConfiguration = instantiableModule.getDefaultInstanceConfiguration(instanceType);
        return defaultConfiguration == null ? new SimpleModuleConfig(null) : defaultConfiguration;
    }

    /**
     * Adds a copy of each default setting the configuration lacks (silently, through
     * {@link ModuleConfiguration#addSetting(Setting, boolean)}, so it is persisted), and gives
     * the settings it has the protected custom fields of their defaults.
     */
    public void merge(ModuleConfiguration moduleConfiguration, ModuleConfiguration defaultConfiguration) throws SettingException {
        // Missing defaults leave the configuration unchanged.
        if (defaultConfiguration == null || defaultConfiguration.getSettings() == null) {
            return;
        }
        // Iterates a copy, so the loop holds even if both arguments share one settings map.
        for (Setting defaultSetting : new ArrayList<>(defaultConfiguration.getSettings().values())) {
            Setting setting = moduleConfiguration.getSetting(defaultSetting.getName());
            if (setting == null) {
                LOGGER.debug("Adding the default setting '{}'", defaultSetting.getName());
                // A copy: custom fields of the stored setting change apart from the defaults;
                // module id, instance id and type are those of the default.
                moduleConfiguration.addSetting(new SimpleSettingImpl(defaultSetting), true);
            } else if (setting.getCustomFields() != null) {
                // The stored value stays; only the "_" fields are replaced, and those missing from
                // the default are dropped.
                setting.getCustomFields().overwriteProtectedFieldsWith(defaultSetting.getCustomFields());
            }
        }
    }
}
