/*
 * Wraps one module configuration, such as the one that created it through settingsValues(),
 * without copying it, so reads through it see that configuration's current settings.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.SettingsValuesAccessor;

/**
 * Access to the setting values of one module configuration.
 */
public class SimpleSettingsValuesAccessorImpl implements SettingsValuesAccessor {

    private final ModuleConfiguration moduleConfiguration;

    public SimpleSettingsValuesAccessorImpl(ModuleConfiguration moduleConfiguration) {
        this.moduleConfiguration = moduleConfiguration;
    }

    public ModuleConfiguration getModuleConfiguration() {
        return this.moduleConfiguration;
    }
}
