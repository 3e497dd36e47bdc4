/*
 * Validates the settings of log service module instances. Single settings are checked only for
 * keys and fields, both against their JSON schema. When a whole instance is validated, the
 * openSearch and rdms settings are schema-checked only if their logging switch is on, and for rdms
 * the named data source must also exist according to a tracked DatabaseManager service. Failures
 * surface as ValidationException; both validate methods return null instead of a list of warnings.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.JsonSchemaSettingValidator;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;

public class LogServiceModuleInstanceSettingsValidator extends JsonSchemaSettingValidator {

    /**
     * Class logger
     */
    private static final Logger LOGGER = LogManager.getLogger(LogServiceModuleInstanceSettingsValidator.class);
    /**
     * Tracks the DatabaseManager service used to look up data source configurations; it is created
     * with the bundle context in the constructor.
     */
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public LogServiceModuleInstanceSettingsValidator(BundleContext bundleContext) {
        super(bundleContext);
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        // check if moduleId is 'logservice' (instanceType is not needed here)
        return "logservice".equalsIgnoreCase(moduleId)
                && !ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId);
    }

    @Override
    public boolean canValidate(Setting setting) {
        // check if the given setting should be validated
        List<String> settingsToValidate = Arrays.asList(LogServiceModuleInstance.SETTING_KEYS, LogServiceModuleInstance.SETTING_FIELDS);
        return settingsToValidate.contains(setting.getName());
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOGGER.info("validate setting:{}", setting);

        // The two checks are independent and run the same JSON schema validation, so a setting
        // named keys or fields is checked once.
        if (LogServiceModuleInstance.SETTING_KEYS.equalsIgnoreCase(setting.getName())) {
            validateJsonSchemaOfSetting(setting);
        }

        if (LogServiceModuleInstance.SETTING_FIELDS.equalsIgnoreCase(setting.getName())) {
            validateJsonSchemaOfSetting(setting);
        }

        // No warnings are produced; a problem is reported only by the ValidationException thrown
        // from the schema check.
        return null;
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOGGER.info("validate moduleId={}, moduleInstanceId={}, instanceType={}, settings:...", moduleId, moduleInstanceId, instanceType);

        // openSearch json validation
        Setting openSearchLoggingEnabledSetting = settings.get("openSearchLoggingEnabled");
        // A missing switch skips the check, and a present one must hold a Boolean because it is
        // cast and unboxed; with the switch off, even a malformed openSearch setting is accepted.
        if ((openSearchLoggingEnabledSetting != null) && (boolean) openSearchLoggingEnabledSetting.getValue()) {

            // get setting by name
            Setting openSearchSetting = settings.get("openSearch");
            validateJsonSchemaOfSetting(openSearchSetting);
        }

        // rdms mapping validation
        Setting rdmsLoggingEnabledSetting = settings.get("rdmsLoggingEnabled");
        if ((rdmsLoggingEnabledSetting != null) && (boolean) rdmsLoggingEnabledSetting.getValue()) {

            // get setting by name
            Setting rdmsSetting = settings.get("rdms");
            validateJsonSchemaOfSetting(rdmsSetting);
            // The setting is converted to RdmsConfig only after its schema check, so
            // rdmsDataSourceName is read from the checked structure.
            if (rdmsSetting != null) {
                LogServiceModuleInstance.RdmsConfig rdms = JsonUtil.convertJavaContainerToPojo(rdmsSetting.getValue(), LogServiceModuleInstance.RdmsConfig.class);

                // check if configured datasource is available
                try {
                    DatabaseManager databaseManager = databaseManagerTracker.getService();
                    Configuration dataSourceConfiguration = databaseManager.getDataSourceConfiguration(rdms.rdmsDataSourceName);
                    // A null configuration means the data source name is unknown, e.g. name "x"
                    // gives the message "rdms: The data source 'x' does not exist" once
                    // placeholders are filled from the map.
                    if (dataSourceConfiguration == null) {
                        throw new LogServiceException(BpcErrorCode.VALIDATION_INVALID_INPUT, "${field}: The data source '${subFieldValue}' does not exist", MapUtil.mapOf("field", "rdms", "subField", "rdmsDataSourceName", "subFieldValue", rdms.rdmsDataSourceName));
                    }
                } catch (ServiceNotFoundException | LogServiceException ex) {
                    // A missing database manager service and the unknown data source above are
                    // reported with their own error code. Other failures are wrapped by the next
                    // catch as an unexpected error.
                    throw new ValidationException(ex.getErrorCode(), ex.getMessage(), ex);
                } catch (Exception ex) {
                    // Any other failure during the lookup, such as a runtime error from the
                    // database manager, is reported as unexpected, with the data source name in
                    // the message and the cause kept.
                    throw new ValidationException(CoreErrorCode.UNEXPECTED, "${field}: Could not get the data source configuration of '${subFieldValue}'", MapUtil.mapOf("field", "rdms", "subField", "rdmsDataSourceName", "subFieldValue", rdms.rdmsDataSourceName), ex);
                }
            }
        }

        return null;
    }
}
