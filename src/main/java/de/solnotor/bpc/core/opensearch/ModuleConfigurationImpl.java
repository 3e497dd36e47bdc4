/*
 * Keeps the settings of one module or module instance in a map keyed by setting name, next to a
 * separate map of default settings copied from what DefaultModuleConfigurations supplies for that
 * module or instance type. Both constructors work out the owner ids, copy the defaults, stamp the
 * owner ids onto every setting in both maps and only then call merge on
 * DefaultModuleConfigurations. Adding, updating and removing change the settings map first, then
 * report to the optional persistence callback, and unless silent fire a property change named
 * after the setting. Removing a setting that has a default puts a fresh copy of that default back.
 * destroy drops all listeners, the listener support and the callback, so it has to be the last
 * call made on an instance.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValue;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.SettingsValuesAccessor;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.module.DefaultModuleConfigurations;
import de.solnotor.bpc.module.simple.CustomFieldsImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.module.simple.SimpleSettingValueImpl;
import de.solnotor.bpc.module.simple.SimpleSettingsValuesAccessorImpl;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModuleConfigurationImpl implements ModuleConfiguration {

    private static final Logger LOGGER = LogManager.getLogger(ModuleConfigurationImpl.class);

    /**
     * Owner ids stamped onto every setting; for a plain module instanceId is "noinstance" and
     * instanceType is "none".
     */
    private String moduleId;

    private String instanceId;

    private String instanceType;

    /**
     * The caller's map is stored as given, so every add and remove here changes that same map
     * object.
     */
    private final Map<String, Setting> settings;

    /**
     * Null when there is no default configuration or it has no settings map; getDefaultSettings
     * turns that null into an empty map.
     */
    private final Map<String, Setting> defaultSettings;

    /**
     * Optional; when null, changes stay in memory and are not reported anywhere.
     */
    private ModuleConfigurationPersistenceCallback persistenceCallback;

    /**
     * Not final because destroy sets it to null.
     */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Defaults are looked up by the instantiable module and the given instanceType, while the
     * owner ids come from the module's id plus the given instance id and type.
     */
    public ModuleConfigurationImpl(InstantiableModule instantiableModule, String instanceId, String instanceType, Map<String, Setting> settings, ModuleConfigurationPersistenceCallback persistenceCallback) throws SettingException {
        LOGGER.debug("ModuleConfigurationImpl instantiableModule={}, instanceId={}, instanceType={}, settings=..., persistenceCallback={}", instantiableModule, instanceId, instanceType, persistenceCallback);
        ModuleConfiguration defaultConfiguration = DefaultModuleConfigurations.getInstance().getForModuleInstance(instantiableModule, instanceType);
        this.moduleId = instantiableModule.getModuleId();
        this.instanceId = instanceId;
        this.instanceType = instanceType;
        this.settings = settings;
        // Each default is wrapped in a new SimpleSettingImpl, and it is these new objects that
        // receive the owner ids below.
        this.defaultSettings = clonedSettingsOfModuleConfiguration(defaultConfiguration);
        this.persistenceCallback = persistenceCallback;

        setOwner(this.settings, moduleId, instanceId, instanceType);
        setOwner(this.defaultSettings, moduleId, instanceId, instanceType);
        // merge runs last, so it sees this object with its ids set and with both maps already
        // stamped.
        DefaultModuleConfigurations.getInstance().merge(this, defaultConfiguration);
    }

    public ModuleConfigurationImpl(Module module, Map<String, Setting> settings, ModuleConfigurationPersistenceCallback persistenceCallback) throws SettingException {
        LOGGER.debug("ModuleConfigurationImpl module={}, settings=..., persistenceCallback={}", module, persistenceCallback);
        ModuleConfiguration defaultConfiguration;
        // For an instance, the parent's id becomes moduleId and the instance's own id becomes
        // instanceId; e.g. instance "i1" of parent "logservice" gives moduleId "logservice",
        // instanceId "i1", and defaults are looked up for the parent and the instance type.
        if (module instanceof ModuleInstance moduleInstance) {
            this.moduleId = moduleInstance.getParentModule().getModuleId();
            this.instanceId = moduleInstance.getModuleId();
            this.instanceType = moduleInstance.getInstanceType();
            defaultConfiguration = DefaultModuleConfigurations.getInstance().getForModuleInstance(moduleInstance.getParentModule(), moduleInstance.getInstanceType());
        } else {
            this.moduleId = module.getModuleId();
            // The same marker values are used by setOwnerModule for a plain module.
            this.instanceId = "noinstance";
            this.instanceType = "none";
            defaultConfiguration = DefaultModuleConfigurations.getInstance().getForModule(module);
        }
        this.settings = settings;
        this.defaultSettings = clonedSettingsOfModuleConfiguration(defaultConfiguration);
        this.persistenceCallback = persistenceCallback;

        setOwner(this.settings, moduleId, instanceId, instanceType);
        setOwner(this.defaultSettings, moduleId, instanceId, instanceType);
        DefaultModuleConfigurations.getInstance().merge(this, defaultConfiguration);
    }


    @Override
    public void destroy() {
        LOGGER.debug("destroy");
        try {
            // Removes listeners one by one; any exception is only logged, and the finally block
            // nulls the support even then.
            for (PropertyChangeListener propertyChangeListener : this.propertyChangeSupport.getPropertyChangeListeners()) {
                this.propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to remove the property change listeners.", ex);
        } finally {
            this.propertyChangeSupport = null;
        }
        this.persistenceCallback = null;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        this.propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        this.propertyChangeSupport.removePropertyChangeListener(pcl);
    }

    public String getModuleId() {
        return this.moduleId;
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public String getInstanceType() {
        return this.instanceType;
    }

    @Override
    public Map<String, Setting> getSettings() {
        return this.settings;
    }

    public Map<String, Setting> getDefaultSettings() {
        // Callers never get null here, even when no defaults exist.
        return this.defaultSettings == null ? Collections.emptyMap() : this.defaultSettings;
    }

    /**
     * Builds a new map with the same names, each value wrapped in a new SimpleSettingImpl; returns
     * null, not an empty map, when there is no configuration or it has no settings.
     */
    private Map<String, Setting> clonedSettingsOfModuleConfiguration(final ModuleConfiguration defaultConfiguration) {
        if (defaultConfiguration != null) {
            Map<String, Setting> settings = defaultConfiguration.getSettings();
            if (settings != null) {
                Map<String, Setting> clonedSettings = new HashMap<>();
                for (String settingName : settings.keySet()) {
                    Setting setting = settings.get(settingName);
                    clonedSettings.put(settingName, new SimpleSettingImpl(setting));
                }
                return clonedSettings;
            }
        }
        return null;
    }

    @Override
    public void setOwnerModule(Module configurationOwner) {
        String moduleId;
        String instanceId;
        String instanceType;
        if (configurationOwner instanceof ModuleInstance) {
            moduleId = ((ModuleInstance) configurationOwner).getParentModule().getModuleId();
            instanceId = configurationOwner.getModuleId();
            instanceType = ((ModuleInstance) configurationOwner).getInstanceType();
        } else {
            moduleId = configurationOwner.getModuleId();
            instanceId = "noinstance";
            instanceType = "none";
        }

        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.instanceType = instanceType;
        setOwner(this.settings, moduleId, instanceId, instanceType);
        setOwner(this.defaultSettings, moduleId, instanceId, instanceType);
    }

    /**
     * A null map is skipped, which covers the null defaults map.
     */
    private void setOwner(Map<String, Setting> targetSettings, String moduleId, String instanceId, String instanceType) {
        if (targetSettings != null) {
            for (Setting setting : targetSettings.values()) {
                setOwner(setting, moduleId, instanceId, instanceType);
            }
        }
    }

    /**
     * A null setting is skipped, so maps holding null values don't break restamping.
     */
    private void setOwner(Setting targetSetting, String moduleId, String instanceId, String instanceType) {
        if (targetSetting != null) {
            targetSetting.setModuleId(moduleId);
            targetSetting.setInstanceId(instanceId);
            targetSetting.setInstanceType(instanceType);
        }
    }

    @Override
    public Setting addSetting(Setting newSetting, boolean silent) throws SettingException {
        LOGGER.info("addSetting newSetting={}, silent={}", newSetting, silent);
        // The previous value is read before the put so it can be restored on a failed save and
        // passed as the event's old value.
        final Setting oldSetting = this.settings.get(newSetting.getName());
        setOwner(newSetting, this.moduleId, this.instanceId, this.instanceType); // set the owner, just in case it hasn't been set properly yet

        if (oldSetting != null) {
            // if the old setting has any protected fields, then "inject" them into the new setting
            newSetting.getCustomFields().overwriteProtectedFieldsWith(oldSetting.getCustomFields());
        }

        // The new setting is in place before the callback persists it and fires the event, so
        // the event's handlers read the new value; a failed save restores the old one.
        this.settings.put(newSetting.getName(), newSetting);
        // A save failure (SettingException or any RuntimeException) undoes the put and rethrows,
        // so no event is fired for it.
        if (this.persistenceCallback != null) {
            try {
                this.persistenceCallback.onSettingAddedOrUpdated(newSetting, this);
            } catch (SettingException | RuntimeException ex) {
                // With no previous setting the name is removed again, otherwise the previous
                // object goes back under the same name.
                if (oldSetting == null) this.settings.remove(newSetting.getName()); else this.settings.put(newSetting.getName(), oldSetting);
                throw ex;
            }
        }

        // PropertyChangeSupport fires nothing when old and new values are non-null and equal, so
        // re-adding an equal setting notifies no listener.
        if (!silent) {
            this.propertyChangeSupport.firePropertyChange(newSetting.getName(), oldSetting, newSetting);
        }
        // The same object that was passed in is returned, now carrying this configuration's owner
        // ids.
        return newSetting;
    }

    @Override
    public Setting addSetting(Setting newSetting) throws SettingException {
        return this.addSetting(newSetting, false);
    }

    @Override
    public void removeSetting(Setting settingToRemove, boolean silent) throws SettingException {
        LOGGER.info("removeSetting settingToRemove={}, silent={}", settingToRemove, silent);
        this.settings.remove(settingToRemove.getName());
        if (this.persistenceCallback != null) {
            this.persistenceCallback.onSettingRemoved(settingToRemove, this);
        }

        if (!silent) {
            // The removed setting is the old value and null the new one, which tells listeners the
            // name is gone.
            this.propertyChangeSupport.firePropertyChange(settingToRemove.getName(), settingToRemove, null);
        }

        // TODO this.settings contains "default" settings (per default) so they are added again if we try to remove those original default setting!
        // so if a "default" setting is provided by DefaultModuleConfigurations (JSON file) and we try to remove it from all ModuleInstances,
        // then the default setting has to be added again immediately.
        if (this.defaultSettings != null) {
            // Lookup is by name only; if the name has a default, a copy with this owner's ids and
            // copied custom fields goes back in through addSetting with the same silent flag, so
            // it is saved and fires its own event, and the net effect is a reset to the default
            // value.
            Setting defaultSetting = this.defaultSettings.get(settingToRemove.getName());
            if (defaultSetting != null) {
                Setting clonedDefaultSetting = new SimpleSettingImpl(defaultSetting.getValue(), defaultSetting.getName(), defaultSetting.getType(), this.moduleId, this.instanceId, this.instanceType, new CustomFieldsImpl(defaultSetting.getCustomFields()));
                this.addSetting(clonedDefaultSetting, silent);
            }
        }
    }

    @Override
    public void removeSetting(Setting settingToRemove) throws SettingException {
        this.removeSetting(settingToRemove, false);
    }

    @Override
    public Setting updateSetting(Setting newSetting, boolean silent) throws SettingException {
        LOGGER.info("updateSetting newSetting:{}, silent={}", newSetting, silent);

        return this.addSetting(newSetting, silent);
    }

    @Override
    public Setting updateSetting(Setting newSetting) throws SettingException {
        return this.updateSetting(newSetting, false);
    }

    @Override
    public SettingValue getSettingValue(String settingName) {
        // The map lookup result is wrapped as is, which is null for an unknown name.
        return new SimpleSettingValueImpl(this.settings.get(settingName));
    }

    @Override
    public boolean hasSetting(String settingName) {
        // True for a name whose value is a default that was merged or re-added, not only for
        // settings set explicitly.
        return this.settings.containsKey(settingName);
    }

    @Override
    public Setting getSetting(String settingName) {
        return this.settings.get(settingName);
    }

    @Override
    public Settings getSettingsByName(Set<String> settingNames) {
        // Wraps all current settings in a SettingsImpl and lets it filter by the given names.
        return new SettingsImpl(this.settings.values()).getSettingsByNames(settingNames);
    }

    @Override
    public SettingsValuesAccessor settingsValues() {
        // A new accessor bound to this object is created on every call, so it reads the live
        // settings map.
        return new SimpleSettingsValuesAccessorImpl(this);
    }

    @Override
    public String toString() {
        // Settings are left out, so the text stays short whatever the map holds.
        return "ModuleConfigurationImpl{" +
                "moduleId=" + moduleId +
                ", instanceId='" + instanceId + '\'' +
                ", instanceType='" + instanceType + '\'' +
                ", settings=..." +
                '}';
    }

}
