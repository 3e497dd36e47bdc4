/*
 * Migrates each stored configuration setting to model version 18, the version number handed to the
 * superclass, turning each search hit into exactly one index request for the new index. Three
 * rules are tried in order and the first that applies decides the output: renaming two logservice
 * instance settings under a new id, renaming a key inside the logservice instance "fields"
 * setting, and switching the data set source type inside the analysis setting "dataSets_configs".
 * A hit matched by none of them is written unchanged under its old id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

public class BpcConfigurationIndexMigrationFromModelVersion17To18 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion17To18.class);

    public BpcConfigurationIndexMigrationFromModelVersion17To18(final OpenSearchService oss) {
        super(oss, 18);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(final RestHighLevelClient osClient, final IndexToMigrate oldIndex, final IndexToMigrate newIndex, final SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        // Renamed settings return at once; since the renamed names are "esLoggingEnabled" and
        // "es", never "fields", no hit can need both of the first two rules.
        RenamedSetting renamedSetting = this.renameLogServiceInstanceSetting(sourceValues);
        if (renamedSetting != null) {
            return Collections.singletonList(new IndexRequest(newIndex.getName())
                    .id(renamedSetting.getNewId())
                    .source(renamedSetting.getUpdatedSourceValues(), XContentType.JSON)
            );
        }
        // Null unless the hit is the "fields" setting of a logservice instance whose value is a
        // map.
        Map<String, Object> migratedSourceValues = migrateLogServiceInstanceFieldsConfig(sourceValues);
        if (migratedSourceValues != null) {
            return Collections.singletonList(new IndexRequest(newIndex.getName())
                    .id(hit.getId())
                    .source(migratedSourceValues, XContentType.JSON)
            );
        }

        String settingName = (String) sourceValues.get("name");
        String moduleId = (String) sourceValues.get("moduleId");
        if ("analysis".equals(moduleId) && "dataSets_configs".equals(settingName)) {

            // The value list is changed in place, and the changed list is indexed through the same
            // sourceValues map below.
            ArrayList<HashMap> datasetConfigs = (ArrayList<HashMap>) sourceValues.get("value");

            for (HashMap datasetConfig : datasetConfigs) {
                String sourceType = (String) datasetConfig.get("sourceType");
                // Only the exact text "Elasticsearch" is replaced; any other source type is kept.
                if ("Elasticsearch".equals(sourceType)) {
                    datasetConfig.put("sourceType", "OpenSearch");
                }
            }

            LOGGER.info("Migrate setting dataSets_configs done");

            return Collections.singletonList(new IndexRequest(newIndex.getName())
                    .id(hit.getId())
                    .source(sourceValues, XContentType.JSON)
            );

        } else {
            // Every other setting is copied over unchanged under its old id.
            return Collections.singletonList(new IndexRequest(newIndex.getName())
                    .id(hit.getId())
                    .source(sourceValues, XContentType.JSON)
            );
        }
    }

    /**
     * Holds a copy of the hit's source in which only "id" and "name" are replaced, so the document
     * is written under its new id and the old id is not written to the new index.
     */
    class RenamedSetting {

        private final Map<String, Object> updatedSourceValues;

        public RenamedSetting(final String newSettingName, final Map<String, Object> sourceValues) {
            this.updatedSourceValues = new HashMap<>(sourceValues);
            this.updatedSourceValues.put("id", createSettingId(
                    (String) sourceValues.get("moduleId"),
                    (String) sourceValues.get("instanceId"),
                    newSettingName
            ));
            this.updatedSourceValues.put("name", newSettingName);
        }

        public String getNewId() {
            return (String) this.updatedSourceValues.get("id");
        }

        public Map<String, Object> getUpdatedSourceValues() {
            return updatedSourceValues;
        }

    }

    /**
     * Applies only to logservice settings of a real instance: null source, another module, the
     * "noinstance" marker or a name outside the rename table each give null.
     */
    RenamedSetting renameLogServiceInstanceSetting(final Map<String, Object> sourceValues) {
        if (sourceValues == null) {
            return null;
        }
        if (!"logservice".equals(sourceValues.get("moduleId"))) {
            return null;
        }
        if ("noinstance".equals(sourceValues.get("instanceId"))) {
            return null;
        }
        final Map<String, String> settingsToRename = Map.of(
                "esLoggingEnabled", "openSearchLoggingEnabled",
                "es", "openSearch"
        );
        String oldSettingName = (String) sourceValues.get("name");
        if (!settingsToRename.containsKey(oldSettingName)) {
            return null;
        }
        String newSettingName = settingsToRename.get(oldSettingName);
        // E.g. moduleId "logservice", instanceId "i1", name "es" gives a document named
        // "openSearch" with id "logservice_i1_openSearch".
        return new RenamedSetting(newSettingName, sourceValues);
    }

    String createSettingId(String moduleId, String instanceId, String name) {
        // A null part is written as the text "null" by string concatenation.
        return moduleId + "_" + instanceId + "_" + name;
    }

    Map<String, Object> migrateLogServiceInstanceFieldsConfig(final Map<String, Object> sourceValues) {
        if (sourceValues == null) {
            return null;
        }
        if (!"logservice".equals(sourceValues.get("moduleId"))) {
            return null;
        }
        if ("noinstance".equals(sourceValues.get("instanceId"))) {
            return null;
        }
        if (!"fields".equals(sourceValues.get("name"))) {
            return null;
        }

        Object fieldsConfig = sourceValues.get("value");
        // A value that is not a map gives null, so the hit falls through to the later rules and is
        // copied.
        if (fieldsConfig instanceof Map) {
            final Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
            updatedSourceValues.put(
                    "value",
                    renameKey((Map) fieldsConfig, "skipES", "skipOS")
            );
            return updatedSourceValues;
        }
        return null;
    }

    /**
     * Serializes the map to JSON, replaces every quoted old key followed by a colon at any depth,
     * and parses the text back; e.g. {"skipES":true} becomes {"skipOS":true}; any exception
     * returns the given map unchanged.
     */
    private Map renameKey(Map map, String oldKeyName, String newKeyName) {
        try {
            final String jsonKeyOld = "\"" + oldKeyName + "\":";
            final String jsonKeyNew = "\"" + newKeyName + "\":";
            String mapAsJsonString = JsonUtil.convertPojoToJsonString(map);
            String updatedMapAsJsonString = mapAsJsonString.replaceAll(jsonKeyOld, jsonKeyNew);
            return JsonUtil.jsonStringAsMap(updatedMapAsJsonString);
        } catch (Exception e) {
            return map;
        }
    }

}
