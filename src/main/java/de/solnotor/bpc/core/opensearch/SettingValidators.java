/*
 * Keeps an ordered list of setting validators without duplicates, which can be added and removed
 * while validation runs, and applies them to submitted settings while collecting the warnings they
 * return. Every validate overload ends in the collection-based validateModuleInstanceSettings.
 * Module-level calls pass a fixed instance id and type, so validators decide through canValidate
 * whether those apply. destroy tears down every registered validator and empties the list.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.FrontendWarningException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The setting validators registered at the module manager. Validating runs every validator that
 * applies: first on each setting alone, then on all settings of the module (instance) together,
 * the existing ones overlaid by the new ones. The first failing check throws.
 */
public class SettingValidators {

    private static final Logger LOGGER = LogManager.getLogger(SettingValidators.class);

    /**
     * A copy-on-write list lets validation and destroy iterate over a snapshot while other threads
     * call set or remove.
     */
    private final List<SettingValidator> settingValidators = new CopyOnWriteArrayList<>();

    public void set(SettingValidator settingValidator) {
        // Null and already registered validators (by equals) are ignored, so each validator runs
        // at most once per check.
        if (settingValidator != null && !this.settingValidators.contains(settingValidator)) {
            this.settingValidators.add(settingValidator);
        }
    }

    public void remove(SettingValidator settingValidator) {
        // Removing a validator that is not registered does nothing.
        this.settingValidators.remove(settingValidator);
    }

    /**
     * @return a copy of the registered validators
     */
    public List<SettingValidator> getAll() {
        return new ArrayList<>(this.settingValidators);
    }

    /**
     * Destroys and forgets all validators.
     */
    public void destroy() {
        // A failing destroy is only logged, so the remaining validators are still destroyed.
        for (SettingValidator settingValidator : this.settingValidators) {
            try {
                settingValidator.destroy();
            } catch (Exception ex) {
                LOGGER.error("Failed to destroy the setting validator {}", settingValidator, ex);
            }
        }
        this.settingValidators.clear();
    }

    public List<FrontendWarningException> validateModuleSettings(String moduleId, Collection<Setting> existingSettings, Collection<? extends Setting> settings) throws ValidationException {
        // Module settings have no instance, so fixed placeholder id and type values stand in for
        // them.
        return validateModuleInstanceSettings(moduleId, "noinstance", "none", existingSettings, settings);
    }

    public List<FrontendWarningException> validateModuleSettings(String moduleId, Settings existingSettings, Settings settings) throws ValidationException {
        return validateModuleInstanceSettings(moduleId, "noinstance", "none", existingSettings, settings);
    }

    public List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String moduleInstanceId, String instanceType, Settings existingSettings, Settings settings) throws ValidationException {
        // A null Settings is passed on as a null collection, which the next overload treats as
        // empty.
        return validateModuleInstanceSettings(moduleId, moduleInstanceId, instanceType,
                existingSettings == null ? null : existingSettings.asList(), settings == null ? null : settings.asList());
    }

    /**
     * @return the warnings of all validators (empty if none)
     */
    public List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String moduleInstanceId, String instanceType, Collection<Setting> existingSettings, Collection<? extends Setting> settings) throws ValidationException {
        List<FrontendWarningException> warnings = new ArrayList<>();
        // Settings are keyed by name, and later puts overwrite earlier ones. Example: existing
        // {a=1, b=2} and new {b=3} give {a=1, b=3}.
        Map<String, Setting> allSettings = new HashMap<>();
        if (existingSettings != null) {
            existingSettings.forEach(setting -> allSettings.put(setting.getName(), setting));
        }
        if (settings != null) {
            for (Setting setting : settings) {
                // If a per-setting validator throws, the group pass below never runs.
                allSettings.put(setting.getName(), setting);
                for (SettingValidator settingValidator : this.settingValidators) {
                    if (settingValidator.canValidate(setting)) {
                        addWarnings(warnings, settingValidator.validate(setting));
                    }
                }
            }
        }
        // The group pass runs only after every new setting has been merged, so each validator sees
        // the complete overlaid set.
        for (SettingValidator settingValidator : this.settingValidators) {
            if (settingValidator.canValidate(moduleId, moduleInstanceId, instanceType)) {
                addWarnings(warnings, settingValidator.validate(moduleId, moduleInstanceId, instanceType, allSettings));
            }
        }
        return warnings;
    }

    private static void addWarnings(List<FrontendWarningException> warnings, List<FrontendWarningException> newWarnings) {
        // A validator that returns null is treated as giving no warnings.
        if (newWarnings != null) {
            warnings.addAll(newWarnings);
        }
    }
}
