/*
 * Keeps settings in a map keyed by setting name and reports changes to registered listeners
 * through a PropertyChangeSupport, using the setting name as the property name. Adding, updating
 * and removing all change that one map; the non-silent variants then fire an event with the old
 * and new setting, while the silent ones change only the map. setOwnerModule stamps owner ids onto
 * the settings held at that moment, and destroy drops every listener.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValue;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.SettingsValuesAccessor;
import de.solnotor.bpc.core.SettingsImpl;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A module configuration held only in memory (nothing is persisted), e.g. the defaults built by
 * the ModuleConfigurationBuilder.
 */
public class SimpleModuleConfig implements ModuleConfiguration {

    /**
     * A setting with the same name replaces the earlier one; changes made directly to the map
     * returned by getSettings fire no events.
     */
    private final Map<String, Setting> settings;

    /**
     * Listeners such as AbstractModuleInstance register here; the events name this configuration
     * as their source.
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Copies the given settings map; null gives no settings.
     */
    public SimpleModuleConfig(Map<String, Setting> settings) {
        this.settings = settings == null ? new HashMap<>() : new HashMap<>(settings);
    }

    @Override
    public void destroy() {
        // getPropertyChangeListeners returns an array copy, so removing listeners inside the loop
        // does not disturb the iteration.
        for (PropertyChangeListener listener : this.propertyChangeSupport.getPropertyChangeListeners()) {
            this.propertyChangeSupport.removePropertyChangeListener(listener);
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        this.propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        this.propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);
    }

    @Override
    public Map<String, Setting> getSettings() {
        return this.settings;
    }

    @Override
    public void setOwnerModule(Module configurationOwner) {
        // A plain module gives instance id "noinstance" and type "none"; for an instance "a1" of
        // module "m", each setting gets module id "m" and instance id "a1", so a setting "x" gets
        // the id "m_a1_x". Settings added later are not stamped.
        String moduleId = configurationOwner.getModuleId();
        String instanceId = "noinstance";
        String instanceType = "none";
        if (configurationOwner instanceof ModuleInstance) {
            moduleId = ((ModuleInstance) configurationOwner).getParentModule().getModuleId();
            instanceId = configurationOwner.getModuleId();
            instanceType = ((ModuleInstance) configurationOwner).getInstanceType();
        }
        for (Setting setting : this.settings.values()) {
            setting.setModuleId(moduleId);
            setting.setInstanceId(instanceId);
            setting.setInstanceType(instanceType);
        }
    }

    @Override
    public Setting addSetting(Setting newSetting, boolean silent) {
        // The previous setting of that name, or null, becomes the event's old value; if the same
        // object is added again, old and new are equal and PropertyChangeSupport fires nothing.
        Setting oldSetting = this.settings.put(newSetting.getName(), newSetting);
        if (!silent) {
            this.propertyChangeSupport.firePropertyChange(newSetting.getName(), oldSetting, newSetting);
        }
        return newSetting;
    }

    @Override
    public Setting addSetting(Setting newSetting) {
        return addSetting(newSetting, false);
    }

    @Override
    public void removeSetting(Setting settingToRemove, boolean silent) {
        // Removes whatever is stored under the name, even a different object, and the event still
        // fires when nothing was stored.
        this.settings.remove(settingToRemove.getName());
        if (!silent) {
            this.propertyChangeSupport.firePropertyChange(settingToRemove.getName(), settingToRemove, null);
        }
    }

    @Override
    public void removeSetting(Setting settingToRemove) {
        removeSetting(settingToRemove, false);
    }

    @Override
    public Setting updateSetting(Setting newSetting, boolean silent) {
        // Same as adding: there is no check that a setting of that name already exists.
        return addSetting(newSetting, silent);
    }

    @Override
    public Setting updateSetting(Setting newSetting) {
        return addSetting(newSetting, false);
    }

    @Override
    public SettingValue getSettingValue(String settingName) {
        // A missing name wraps null, so the typed getters return their defaults rather than
        // failing.
        return new SimpleSettingValueImpl(this.settings.get(settingName));
    }

    @Override
    public boolean hasSetting(String settingName) {
        return this.settings.containsKey(settingName);
    }

    @Override
    public Setting getSetting(String settingName) {
        return this.settings.get(settingName);
    }

    @Override
    public Settings getSettingsByName(Set<String> settingNames) {
        // Builds a fresh SettingsImpl from the current values on each call.
        return new SettingsImpl(this.settings.values()).getSettingsByNames(settingNames);
    }

    @Override
    public SettingsValuesAccessor settingsValues() {
        return new SimpleSettingsValuesAccessorImpl(this);
    }

    @Override
    public String toString() {
        return "SimpleModuleConfig{settings=" + this.settings.keySet() + '}';
    }
}
