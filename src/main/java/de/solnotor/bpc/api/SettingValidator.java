package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.FrontendWarningException;

import java.util.List;
import java.util.Map;

/**
 * Validates settings of modules or module instances, registered at the {@link ModuleManager}.
 */
public interface SettingValidator {

    /**
     * Releases the validator's resources when it is removed.
     */
    void destroy();

    /**
     * @return whether {@link #validate(String, String, String, Map)} applies to the settings of
     *         this module (instance)
     */
    boolean canValidate(String moduleId, String moduleInstanceId, String instanceType);

    /**
     * @return whether {@link #validate(Setting)} applies to this setting
     */
    boolean canValidate(Setting setting);

    /**
     * Validates a single setting.
     *
     * @return warnings to show in the frontend, or null
     */
    List<FrontendWarningException> validate(Setting setting) throws ValidationException;

    /**
     * Validates the settings of a module (instance) together.
     *
     * @return warnings to show in the frontend, or null
     */
    List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException;
}
