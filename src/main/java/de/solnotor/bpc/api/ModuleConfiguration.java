package de.solnotor.bpc.api;

import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Set;

/**
 * The settings of a module or module instance. Changes are reported to the property change
 * listeners, with the setting name as property name.
 */
public interface ModuleConfiguration {

    /**
     * @return whether the id names no module instance: null, empty or "noinstance", the instance
     *         id of the settings of a module itself
     */
    static boolean isNoModuleInstanceId(String moduleInstanceId) {
        // Examples: null, "" and "noinstance" give true, "inst1" gives false. The comparison is
        // case-sensitive, so "NoInstance" counts as an instance id.
        return moduleInstanceId == null || moduleInstanceId.isEmpty() || "noinstance".equals(moduleInstanceId);
    }

    void destroy();

    void addPropertyChangeListener(PropertyChangeListener propertyChangeListener);

    void removePropertyChangeListener(PropertyChangeListener propertyChangeListener);

    /**
     * @return the settings by name
     */
    Map<String, Setting> getSettings();

    /**
     * Sets the module (or module instance) owning these settings.
     */
    void setOwnerModule(Module configurationOwner);

    /**
     * Adds or replaces the setting of the same name.
     *
     * @param silent true to not inform the property change listeners
     */
    Setting addSetting(Setting newSetting, boolean silent) throws SettingException;

    Setting addSetting(Setting newSetting) throws SettingException;

    void removeSetting(Setting settingToRemove, boolean silent) throws SettingException;

    void removeSetting(Setting settingToRemove) throws SettingException;

    Setting updateSetting(Setting newSetting, boolean silent) throws SettingException;

    Setting updateSetting(Setting newSetting) throws SettingException;

    SettingValue getSettingValue(String settingName);

    boolean hasSetting(String settingName);

    Setting getSetting(String settingName);

    Settings getSettingsByName(Set<String> settingNames);

    SettingsValuesAccessor settingsValues();
}
