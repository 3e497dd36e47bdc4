package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Map;

/**
 * Where a replication job writes: the index (alias), the settings and mappings an index is
 * created with, and the names of the fields.
 */
public class ReplicationTarget {

    public static final String INDEX_FIELD = "index";
    public static final String INDEX_CREATION_SETTINGS_FIELD = "indexCreationSettings";
    public static final String INDEX_MAPPINGS_FIELD = "indexMappings";
    public static final String FIELD_NAMES_FIELD = "fieldNames";

    private final String index;
    private final Map<String, Object> indexCreationSettings;
    private final Map<String, Object> indexMappings;
    private final DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter;

    public ReplicationTarget(ModuleConfiguration jobConfig) {
        this.index = jobConfig.getSettingValue(INDEX_FIELD).asTrimmedString(null);
        this.indexCreationSettings = jobConfig.getSettingValue(INDEX_CREATION_SETTINGS_FIELD).asMap();
        this.indexMappings = jobConfig.getSettingValue(INDEX_MAPPINGS_FIELD).asMap();
        this.dbColumnNamesToOpenSearchFieldNamesConverter = new DbColumnNamesToOpenSearchFieldNamesConverter(
                jobConfig.getSettingValue(FIELD_NAMES_FIELD).asMap());
    }

    /**
     * @return the alias the job writes to
     */
    public String getIndex() {
        return this.index;
    }

    public boolean hasIndexCreationSettings() {
        return this.indexCreationSettings != null && !this.indexCreationSettings.isEmpty();
    }

    public Map<String, Object> getIndexCreationSettings() {
        return this.indexCreationSettings;
    }

    public boolean hasIndexMappings() {
        return this.indexMappings != null && !this.indexMappings.isEmpty();
    }

    /**
     * @return the mapping a new index gets, e.g. {"properties": {...}}
     */
    public Map<String, Object> getIndexMappings() {
        return this.indexMappings;
    }

    public DbColumnNamesToOpenSearchFieldNamesConverter getDbColumnNamesToOpenSearchFieldNamesConverter() {
        return this.dbColumnNamesToOpenSearchFieldNamesConverter;
    }

    @Override
    public String toString() {
        return "ReplicationTarget{"
                + "index=" + this.index
                + ", indexCreationSettings=" + this.indexCreationSettings
                + ", indexMappings=" + this.indexMappings
                + '}';
    }
}
