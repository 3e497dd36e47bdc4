package de.solnotor.bpc.api;

/**
 * Access to the setting values of one {@link ModuleConfiguration}, see
 * {@link ModuleConfiguration#settingsValues()}.
 */
public interface SettingsValuesAccessor {
}
