/*
 * Represents one configured instance of the log service module and turns its settings into typed
 * objects for OpenSearch and relational database logging. Settings held as JSON-like containers
 * are converted on demand into nested POJOs with a parent and a child entry, while the lookup
 * joins are built lazily and cached. propertyChange reacts to setting updates by restarting the
 * parent module's backup job, clearing the table data cache, dropping the cached joins or asking
 * the parent module to update OpenSearch index mappings. The static FieldsConfig helpers derive
 * filtered or placeholder-replaced copies of a data map.
 */
package de.solnotor.bpc.logservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.logservice.db.DatabaseTableDataCache;
import de.solnotor.bpc.module.AbstractModuleInstance;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogServiceModuleInstance extends AbstractModuleInstance {

    /**
     * Class logger
     */
    private static final Logger LOGGER = LogManager.getLogger(LogServiceModuleInstance.class);

    /**
     * Setting names used both to read the configuration and to match property names in
     * propertyChange, where they are compared case-insensitively.
     */
    public static final String SETTING_MAINTENANCE_ENABLED = "maintenanceEnabled";
    public static final String SETTING_OPENSEARCH_LOGGING_ENABLED = "openSearchLoggingEnabled";
    public static final String SETTING_OPENSEARCH = "openSearch";
    public static final String SETTING_RDMS_LOGGING_ENABLED = "rdmsLoggingEnabled";
    public static final String SETTING_RDMS = "rdms";
    public static final String SETTING_KEYS = "keys";
    public static final String SETTING_FIELDS = "fields";
    public static final String SETTING_JOINS = "joins";

    /**
     * Kept for the whole life of the instance; only its contents are cleared when the rdms setting
     * changes.
     */
    private final DatabaseTableDataCache databaseTableDataCache = new DatabaseTableDataCache();
    /**
     * Built lazily by getLookupJoins and set back to null when the joins setting changes, so the
     * next read rebuilds it from the current setting.
     */
    private LookupJoins lookupJoins = null;


    public LogServiceModuleInstance(InstantiableModule parentModule, ModuleConfiguration configuration, String instanceId) {
        super(parentModule, configuration, instanceId);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        super.destroy();
    }

    /**
     * Called when a setting value is updated of this module instance
     * @param evt the property change event
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The superclass handling runs first, before any of the reactions below.
        super.propertyChange(evt);

        // Only changes coming from the module configuration are handled; each check below is
        // independent, so one event triggers at most the branch whose name matches.
        if (evt.getSource() instanceof ModuleConfiguration) {
            if (SETTING_OPENSEARCH.equalsIgnoreCase(evt.getPropertyName())) {
                // restarting the backup job of this instance
                LOGGER.info("{}: '{}' setting changed: resetting prepare indices flags", getModuleId(), SETTING_OPENSEARCH);
                // The backup job is restarted only when the parent really is a LogServiceModule;
                // otherwise the change is just logged.
                InstantiableModule parentModule = getParentModule();
                if (parentModule instanceof LogServiceModule) {
                    ((LogServiceModule) parentModule).restartBackupJob(this);
                }
            }

            if (SETTING_RDMS.equalsIgnoreCase(evt.getPropertyName())) {
                // clearing the database table datas cache
                LOGGER.info("{}: '{}' setting changed: clearing the database table datas cache", getModuleId(), SETTING_RDMS);
                databaseTableDataCache.clear();
            }

            if (SETTING_JOINS.equalsIgnoreCase(evt.getPropertyName())) {
                // reset internal joins object, so the getter will initialize it again
                LOGGER.info("{}: '{}' setting changed: resetting the lookup joins", getModuleId(), SETTING_JOINS);
                lookupJoins = null;
            }

            if (SETTING_FIELDS.equalsIgnoreCase(evt.getPropertyName())) {
                // updating the index mappings
                LOGGER.info("{}: '{}' setting changed: updating the index mappings", getModuleId(), SETTING_FIELDS);
                // Mappings are updated only when maintenance is off and OpenSearch logging is on;
                // with either condition unmet the new fields take effect only through a later
                // trigger.
                if (!isMaintenanceEnabled() && isOpenSearchLoggingEnabled()) {
                    LogServiceModule logServiceModule = (LogServiceModule) getParentModule();
                    logServiceModule.updateOpenSearchIndexMappings(this);
                }
            }

            if (SETTING_MAINTENANCE_ENABLED.equalsIgnoreCase(evt.getPropertyName())) {
                // updating the index mappings
                LOGGER.info("{}: '{}' setting changed: updating the index mappings", getModuleId(), SETTING_MAINTENANCE_ENABLED);
                // Only leaving maintenance mode (the value is now false) triggers a mapping
                // update; switching maintenance on does nothing here.
                if (!isMaintenanceEnabled()) {
                    LogServiceModule logServiceModule = (LogServiceModule) getParentModule();
                    logServiceModule.updateOpenSearchIndexMappings(this);
                }
            }

            if (SETTING_OPENSEARCH_LOGGING_ENABLED.equalsIgnoreCase(evt.getPropertyName())) {
                // updating the index mappings
                LOGGER.info("{}: '{}' setting changed: updating the index mappings", getModuleId(), SETTING_OPENSEARCH_LOGGING_ENABLED);
                // Only switching OpenSearch logging on triggers a mapping update; switching it off
                // does nothing here.
                if (isOpenSearchLoggingEnabled()) {
                    LogServiceModule logServiceModule = (LogServiceModule) getParentModule();
                    logServiceModule.updateOpenSearchIndexMappings(this);
                }
            }
        }
    }

    public DatabaseTableDataCache getDatabaseTableDataCache() {
        return databaseTableDataCache;
    }

    /**
     * The setting must exist and hold a Boolean, since the value is cast and unboxed directly; the
     * same holds for the two checks below.
     */
    public boolean isMaintenanceEnabled() {
        // maintenanceEnabled
        return (boolean) getConfiguration().getSetting(SETTING_MAINTENANCE_ENABLED).getValue();
    }

    public boolean isOpenSearchLoggingEnabled() {
        // openSearchLoggingEnabled
        return (boolean) getConfiguration().getSetting(SETTING_OPENSEARCH_LOGGING_ENABLED).getValue();
    }

    public boolean isDatabaseLoggingEnabled() {
        // rdmsLoggingEnabled
        return (boolean) getConfiguration().getSetting(SETTING_RDMS_LOGGING_ENABLED).getValue();
    }

    /**
     * Shared by the four config getters: it fetches the named setting and binds its value to the
     * given class, turning every problem into a LogServiceSettingsException.
     */
    private <T> T convertJsonSetting(String settingName, Class<T> toClazz) throws LogServiceSettingsException {
        LOGGER.debug("convertJsonSetting setting={}, toClazz={}", settingName, toClazz);

        Setting setting = getConfiguration().getSetting(settingName);
        // A missing setting is reported as missing input; the ${setting} placeholder in the
        // message is filled from the map with the setting name.
        if (setting == null) {
            throw new LogServiceSettingsException(BpcErrorCode.VALIDATION_MISSING_INPUT, "Converting setting to JSON failed. The requested setting '${setting}' is null.", MapUtil.mapOf("setting", settingName));
        }

        try {
            // Any exception from the conversion, such as a value that does not fit the target
            // class, is wrapped as invalid input with the original cause kept.
            return JsonUtil.convertJavaContainerToPojo(setting.getValue(), toClazz);
        } catch (Exception ex) {
            throw new LogServiceSettingsException(BpcErrorCode.VALIDATION_INVALID_INPUT, "Converting setting to JSON failed. The setting '${setting}' has an invalid value.", MapUtil.mapOf("setting", setting.getName()), ex);
        }
    }

    /**
     * The conversion runs on every call; unlike the lookup joins, nothing is cached here, and the
     * same holds for the other three getters.
     */
    public OpenSearchConfig getOpenSearchConfig() throws LogServiceSettingsException {
        LOGGER.debug("getOpenSearchConfig");
        return convertJsonSetting(SETTING_OPENSEARCH, OpenSearchConfig.class);
    }

    public RdmsConfig getRdmsConfig() throws LogServiceSettingsException {
        LOGGER.debug("getRdmsConfig");
        return convertJsonSetting(SETTING_RDMS, RdmsConfig.class);
    }

    public KeysConfig getKeysConfig() throws LogServiceSettingsException {
        LOGGER.debug("getKeysConfig");
        return convertJsonSetting(SETTING_KEYS, KeysConfig.class);
    }

    public FieldsConfig getFieldsConfig() throws LogServiceSettingsException {
        LOGGER.debug("getFieldsConfig");
        return convertJsonSetting(SETTING_FIELDS, FieldsConfig.class);
    }

    public LookupJoins getLookupJoins() {
        LOGGER.debug("getLookupJoins");

        // Lazy initialisation: the first call after construction or after a joins change builds
        // the object, later calls return the cached one.
        if (this.lookupJoins == null) {
            this.lookupJoins = new LookupJoins(getConfiguration().getSetting(SETTING_JOINS));
        }
        return this.lookupJoins;
    }


    /**
     * Unknown JSON properties are ignored, so extra keys in the setting do not make conversion
     * fail; the same annotation is on all config classes below.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OpenSearchConfig {
        public OpenSearchConfigEntry parent;
        public OpenSearchConfigEntry child;

        @Override
        public String toString() {
            return "OpenSearchConfig{" +
                "parent=" + parent +
                ", child=" + child +
                '}';
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class OpenSearchConfigEntry {
            public String index;

            /**
             * Lower-cases the index name when binding goes through this setter, e.g. "Logs-Parent"
             * becomes "logs-parent".
             */
            public void setIndex(String index) {
                this.index = index.toLowerCase();
            }

            @Override
            public String toString() {
                return "OpenSearchConfigEntry{" +
                    "index='" + index + '\'' +
                    '}';
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RdmsConfig {
        public String rdmsDataSourceName;
        public String rdmsTimeZone;
        public RdmsConfigEntry parent;
        public RdmsConfigEntry child;

        /**
         * An unset or empty time zone yields null, which the SYSDATE replacement treats as keeping
         * the current date-time's own zone; a non-empty invalid id makes ZoneId.of throw.
         */
        public ZoneId getRdmsTimeZoneAsZoneId() {
            return StringUtil.isNullOrEmpty(rdmsTimeZone) ? null : ZoneId.of(rdmsTimeZone);
        }

        @Override
        public String toString() {
            return "RdmsConfig{" +
                "rdmsDataSourceName='" + rdmsDataSourceName + '\'' +
                ", rdmsTimeZone='" + rdmsTimeZone + '\'' +
                ", parent=" + parent +
                ", child=" + child +
                '}';
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class RdmsConfigEntry {
            public String table;

            @Override
            public String toString() {
                return "RdmsConfigEntry{" +
                    "table='" + table + '\'' +
                    '}';
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class KeysConfig {
        public KeysConfigEntry parent;
        public KeysConfigEntry child;

        @Override
        public String toString() {
            return "KeysConfig{" +
                "parent=" + parent +
                ", child=" + child +
                '}';
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class KeysConfigEntry {
            public String idColumns;

            /**
             * Splits the comma-separated column list using StringUtil.explode, e.g. "id,version"
             * gives the two column names.
             */
            public List<String> getIdColumnsAsList() {
                return StringUtil.explode(idColumns, ",");
            }

            @Override
            public String toString() {
                return "KeysConfigEntry{" +
                    "idColumns='" + idColumns + '\'' +
                    '}';
            }
        }
    }

    /**
     * Strategy used by getFieldsToSkip to pick either the OpenSearch or the database skip flag of
     * a field.
     */
    private interface SkipFieldChecker {
        boolean skipField(FieldsConfig.Field field);
    }

    private static class SkipOpenSearchFieldChecker implements  SkipFieldChecker {
        @Override
        public boolean skipField(FieldsConfig.Field field) {
            return field.skipOS;
        }
    }

    private static class SkipDbFieldChecker implements  SkipFieldChecker {
        @Override
        public boolean skipField(FieldsConfig.Field field) {
            return field.skipDB;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FieldsConfig {
        public Map<String, Field> parent;
        public Map<String, Field> child;

        /**
         * Returns the input map itself when there is nothing to skip (null or empty set);
         * otherwise works on a copy so the caller's map is left unchanged.
         */
        public static Map<String, Object> createDataContainerWithoutFieldsToSkip(Map<String, Object> data, Set<String> fieldsToSkip) {
            if ((fieldsToSkip != null) && !fieldsToSkip.isEmpty()) {
                // Example: data {a=1, b=2, c=3} with fieldsToSkip {b} yields a new map {a=1, c=3};
                // names absent from data are ignored by remove.
                Map<String, Object> result = new HashMap<>(data);
                for (String fieldToSkip : fieldsToSkip) {
                    result.remove(fieldToSkip);
                }
                return result;
            } else {
                return data;
            }
        }

        /**
         * Replaces each value that is exactly the string "SYSDATE" in a timestamp field by a
         * java.sql.Timestamp of currentDateTime; like the skip helper it returns the input map
         * itself when the set is null or empty.
         */
        public static Map<String, Object> createDataContainerWithReplacedSysdatePlaceholders(Map<String, Object> data, Set<String> timestampFieldsInLowerCase, ZonedDateTime currentDateTime, ZoneId targetTimeZoneId) {
            if ((timestampFieldsInLowerCase != null) && !timestampFieldsInLowerCase.isEmpty()) {
                Map<String, Object> result = new HashMap<>();

                data.forEach((key, value) -> {
                    // Keys are lower-cased before the lookup, so the set must contain lower-case
                    // names, as getTimestampFieldsInLowerCase provides; "sysdate" in lower case is
                    // not replaced.
                    if (timestampFieldsInLowerCase.contains(key.toLowerCase()) && (value instanceof String) && "SYSDATE".equals(value)) {
                        ZonedDateTime targetDateTime;
                        // Without a target zone the date-time is used as is; with one, the same
                        // instant is shifted, e.g. 10:00 at UTC with target +02:00 becomes 12:00.
                        if (targetTimeZoneId == null) {
                            targetDateTime = currentDateTime;
                        } else {
                            targetDateTime = currentDateTime.withZoneSameInstant(targetTimeZoneId);
                        }
                        // Timestamp.valueOf takes the local date-time and drops the zone, so the
                        // stored wall-clock time is the one in the target zone.
                        result.put(key, Timestamp.valueOf(targetDateTime.toLocalDateTime()));
                    } else {
                        result.put(key, value);
                    }
                });

                return result;
            } else {
                return data;
            }
        }

        /**
         * Returns null, not an empty set, when the container is null or no field is flagged; the
         * data-container helpers accept that null as "nothing to skip".
         */
        private static Set<String> getFieldsToSkip(Map<String, Field> container, SkipFieldChecker skipFieldChecker) {
            Set<String> result = null;

            if (container != null) {
                for (Map.Entry<String, Field> stringFieldEntry : container.entrySet()) {
                    String fieldName = stringFieldEntry.getKey();
                    Field field = stringFieldEntry.getValue();
                    if (skipFieldChecker.skipField(field)) {
                        // The set is created only on the first match, which is why a result with
                        // no matches stays null.
                        if (result == null) {
                            result = new HashSet<>();
                        }
                        result.add(fieldName);
                    }
                }
            }

            return result;
        }

        public Set<String> getOpenSearchParentFieldsToSkip() {
            return getFieldsToSkip(this.parent, new SkipOpenSearchFieldChecker());
        }

        public Set<String> getOpenSearchChildFieldsToSkip() {
            return getFieldsToSkip(this.child, new SkipOpenSearchFieldChecker());
        }

        public Set<String> getDbParentFieldsToSkip() {
            return getFieldsToSkip(this.parent, new SkipDbFieldChecker());
        }

        public Set<String> getDbChildFieldsToSkip() {
            return getFieldsToSkip(this.child, new SkipDbFieldChecker());
        }

        /**
         * Collects the names of fields whose type is "timestamp" in any letter case, lower-casing
         * each name so it matches the key lookup in the SYSDATE replacement.
         */
        private static Set<String> getTimestampFieldsInLowerCase(Map<String, Field> container) {
            Set<String> result = null;

            if (container != null) {
                for (Map.Entry<String, Field> stringFieldEntry : container.entrySet()) {
                    String fieldName = stringFieldEntry.getKey();
                    Field field = stringFieldEntry.getValue();
                    if ("timestamp".equalsIgnoreCase(field.type)) {
                        if (result == null) {
                            result = new HashSet<>();
                        }
                        // Lower-casing can merge names differing only in case, e.g. "Created" and
                        // "created" add one entry.
                        result.add(fieldName.toLowerCase());
                    }
                }
            }

            return result;
        }

        public Set<String> getParentTimestampFieldsInLowerCase() {
            return getTimestampFieldsInLowerCase(this.parent);
        }

        public Set<String> getChildTimestampFieldsInLowerCase() {
            return getTimestampFieldsInLowerCase(this.child);
        }

        @Override
        public String toString() {
            return "Fields{" +
                "parent=" + parent +
                ", child=" + child +
                '}';
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Field {
            public String type;
            public String dbFormat;
            /**
             * Primitive booleans fall back to false when the JSON omits them, so a field is
             * skipped only when its flag is explicitly set to true.
             */
            public boolean skipOS;      // defaults to false
            public boolean skipDB;      // defaults to false

            public Field() {
            }

            public Field(String type) {
                this.type = type;
            }

            @Override
            public String toString() {
                return "Field{" +
                    "type='" + type + '\'' +
                    ", dbFormat='" + dbFormat + '\'' +
                    ", skipOS=" + skipOS +
                    ", skipDB=" + skipDB +
                    '}';
            }
        }
    }
}
