package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;

/**
 * Informed by a {@link ModuleConfigurationImpl} of each setting change, to persist it.
 */
public interface ModuleConfigurationPersistenceCallback {

    /**
     * A SettingException reports that the change could not be persisted to the caller that made
     * it.
     */
    void onSettingAddedOrUpdated(Setting setting, ModuleConfiguration initiatedByModuleConfiguration) throws SettingException;

    void onSettingRemoved(Setting setting, ModuleConfiguration initiatedByModuleConfiguration) throws SettingException;
}
