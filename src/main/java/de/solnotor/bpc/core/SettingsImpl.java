/*
 * Keeps a list of Setting objects and answers queries over it: distinct non-empty ids, names,
 * module ids, instance ids and types, and filtered subsets. Each filter returns a new SettingsImpl
 * that holds the same Setting objects. Password masking, unmasking and clearing are handed to a
 * fresh MaskPasswords helper on each call, which works on this instance's list. Constructors copy
 * the given collection, so later changes to the source do not affect this instance.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.core.resource.response.MaskPasswords;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Default implementation of {@link Settings}.
 */
public class SettingsImpl implements Settings {

    /**
     * Keeps insertion order and may contain duplicates; null entries are kept out by add but can
     * enter through the constructors.
     */
    private final List<Setting> settings;

    public SettingsImpl() {
        this.settings = new ArrayList<>();
    }

    public SettingsImpl(Collection<? extends Setting> settings) {
        // A null collection yields an empty instance instead of failing.
        this.settings = settings == null ? new ArrayList<>() : new ArrayList<>(settings);
    }

    public SettingsImpl(Settings settings) {
        this.settings = settings == null ? new ArrayList<>() : new ArrayList<>(settings.asList());
    }

    @Override
    public boolean isEmpty() {
        return this.settings.isEmpty();
    }

    @Override
    public int size() {
        return this.settings.size();
    }

    @Override
    public Settings add(Setting setting) {
        // Null settings are silently ignored so they never reach the lookups below.
        if (setting != null) {
            this.settings.add(setting);
        }
        return this;
    }

    @Override
    public Set<String> getNames() {
        final Set<String> result = new HashSet<>();
        for (Setting setting : this.settings) {
            final String name = setting.getName();
            // Null or empty names are left out, and duplicates collapse in the set.
            if (!StringUtil.isNullOrEmpty(name)) {
                result.add(name);
            }
        }
        return result;
    }

    @Override
    public Set<String> getIDs() {
        final Set<String> result = new HashSet<>();
        for (Setting setting : this.settings) {
            final String id = setting.getId();
            if (!StringUtil.isNullOrEmpty(id)) {
                result.add(id);
            }
        }
        return result;
    }

    @Override
    public Set<String> getModuleIDs() {
        final Set<String> result = new HashSet<>();
        for (Setting setting : this.settings) {
            final String moduleId = setting.getModuleId();
            if (!StringUtil.isNullOrEmpty(moduleId)) {
                result.add(moduleId);
            }
        }
        return result;
    }

    @Override
    public Set<String> getInstanceIDs() {
        final Set<String> result = new HashSet<>();
        for (Setting setting : this.settings) {
            final String instanceId = setting.getInstanceId();
            if (!StringUtil.isNullOrEmpty(instanceId)) {
                result.add(instanceId);
            }
        }
        return result;
    }

    @Override
    public Set<String> getInstanceTypes() {
        final Set<String> result = new HashSet<>();
        for (Setting setting : this.settings) {
            final String instanceType = setting.getInstanceType();
            if (!StringUtil.isNullOrEmpty(instanceType)) {
                result.add(instanceType);
            }
        }
        // Never returns an empty set: with no instance types present, the set is {"none"}.
        if (result.isEmpty()) {
            result.add("none");
        }
        return result;
    }

    @Override
    public Settings getSettingsOfModuleId(String moduleId) {
        final Settings settingsOfModule = new SettingsImpl();
        // A null or empty module id matches nothing and returns an empty Settings.
        if (!StringUtil.isNullOrEmpty(moduleId)) {
            for (final Setting setting : this.settings) {
                if (moduleId.equals(setting.getModuleId())) {
                    settingsOfModule.add(setting);
                }
            }
        }
        return settingsOfModule;
    }

    @Override
    public Settings getSettingsOfInstanceId(String instanceId) {
        final Settings settingsOfInstance = new SettingsImpl();
        if (!StringUtil.isNullOrEmpty(instanceId)) {
            for (final Setting setting : this.settings) {
                if (instanceId.equals(setting.getInstanceId())) {
                    settingsOfInstance.add(setting);
                }
            }
        }
        return settingsOfInstance;
    }

    @Override
    public Settings getSettingsByNames(Set<String> names) {
        final Settings settingsByNames = new SettingsImpl();
        // A null or empty name set yields an empty result rather than all settings.
        if (names != null && !names.isEmpty()) {
            for (final Setting setting : this.settings) {
                if (names.contains(setting.getName())) {
                    settingsByNames.add(setting);
                }
            }
        }
        return settingsByNames;
    }

    @Override
    public List<Setting> maskPasswords() {
        return new MaskPasswords().maskPasswords(this.settings);
    }

    @Override
    public void unmaskPasswords(Settings existingSettings) {
        // Reads the existing settings as a copy, so existingSettings must be non-null; the
        // unmasking applies to this instance's own list.
        new MaskPasswords().unmaskPasswords(existingSettings.asList(), this.settings);
    }

    @Override
    public void clearMaskedPasswords() {
        new MaskPasswords().clearMaskedPasswords(this.settings);
    }

    @Override
    public List<Setting> asList() {
        // Returns a copy, so changes to the returned list do not reach this instance.
        return new ArrayList<>(this.settings);
    }

    @Override
    public Map<String, Setting> asMap() {
        final Map<String, Setting> result = new HashMap<>();
        for (Setting setting : this.settings) {
            // When two settings share a name the later one in the list wins; a null name becomes a
            // null key.
            result.put(setting.getName(), setting);
        }
        return result;
    }

    @Override
    @NotNull
    public Iterator<Setting> iterator() {
        // Iterates the live internal list, so removal through this iterator changes this instance.
        return this.settings.iterator();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SettingsImpl that = (SettingsImpl) o;
        // Equality depends on list order, so the same settings added in a different order are not
        // equal.
        return Objects.equals(settings, that.settings);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(settings);
    }

    @Override
    public String toString() {
        return "SettingsImpl{" +
                "settings=" + settings +
                '}';
    }

}
