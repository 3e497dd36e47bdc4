package de.solnotor.bpc.core.opensearch.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.core.opensearch.OpenSearchServiceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;

/**
 * Runs the migration on a model version 17 copy of the configuration index under its own alias,
 * so the program's own bpc-configuration stays as it is.
 */
class BpcConfigurationIndexMigrationFromModelVersion17To18Test {

    private static final String ALIAS = "tmodule-configuration";

    @Test
    void migratesAModelVersion17IndexAndMovesItsAlias() throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        Map<String, Object> mapping = new HashMap<>(oss.getMapping(oss.getBpcIndexNameForAlias(ModuleManagerImpl.BPC_CONFIG_INDEX)));
        mapping.put("_meta", Map.of(OpenSearchServiceImpl.META_DATA_KEY_MODEL_VERSION, 17));
        String oldIndex = oss.createIndex(oss.newIndexNameForAlias(ALIAS), ALIAS, null, mapping);
        String newIndex = null;
        String failedIndex = null;
        try {
            BulkRequest documents = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            documents.add(document("logservice", "log1", "esLoggingEnabled", "boolean", true));
            documents.add(document("logservice", "log1", "es", "json", Map.of("parent", Map.of("index", "log"))));
            documents.add(document("logservice", "log1", "fields", "json", Map.of("parent", Map.of("amount", Map.of("type", "number", "skipES", true)))));
            documents.add(document("logservice", "noinstance", "es", "json", Map.of()));
            documents.add(document("analysis", "noinstance", "dataSets_configs", "json", List.of(Map.of("sourceType", "Elasticsearch"), Map.of("sourceType", "Jdbc"))));
            documents.add(document("_core", "noinstance", "tmoduleSetting", "text", "kept"));
            assertFalse(oss.bulk(documents, RequestOptions.DEFAULT).hasFailures());
            assertEquals(17, oss.getModelVersion(oldIndex));

            newIndex = oss.newIndexNameForAlias(ALIAS);
            new BpcConfigurationIndexMigrationFromModelVersion17To18(oss).migrate(new IndexToMigrate(ALIAS, oldIndex), new IndexToMigrate(ALIAS, newIndex));

            assertEquals(newIndex, oss.getBpcIndexNameForAlias(ALIAS));
            assertEquals(18, oss.getModelVersion(newIndex));
            assertTrue(oss.isClosed(oldIndex));
            Map<String, Map<String, Object>> migrated = new HashMap<>();
            oss.search(new SearchRequest(ALIAS), hit -> migrated.put(hit.getId(), hit.getSourceAsMap()));
            assertEquals(java.util.Set.of("logservice_log1_openSearchLoggingEnabled", "logservice_log1_openSearch", "logservice_log1_fields",
                    "logservice_noinstance_es", "analysis_noinstance_dataSets_configs", "_core_noinstance_tmoduleSetting"), migrated.keySet());
            assertEquals("openSearchLoggingEnabled", migrated.get("logservice_log1_openSearchLoggingEnabled").get("name"));
            assertEquals(true, migrated.get("logservice_log1_openSearchLoggingEnabled").get("value"));
            assertEquals("logservice_log1_openSearch", migrated.get("logservice_log1_openSearch").get("id"));
            assertEquals(Map.of("parent", Map.of("amount", Map.of("type", "number", "skipOS", true))), migrated.get("logservice_log1_fields").get("value"));
            assertEquals(List.of(Map.of("sourceType", "OpenSearch"), Map.of("sourceType", "Jdbc")), migrated.get("analysis_noinstance_dataSets_configs").get("value"));
            assertEquals("kept", migrated.get("_core_noinstance_tmoduleSetting").get("value"));

            // A new index that exists already is kept, and the alias stays where it is.
            IndexMigrationException exists = assertThrows(IndexMigrationException.class, () -> new BpcConfigurationIndexMigrationFromModelVersion17To18(oss)
                    .migrate(new IndexToMigrate(ALIAS, oldIndex), new IndexToMigrate(ALIAS, oss.getBpcIndexNameForAlias(ALIAS))));
            assertEquals(CoreErrorCode.INDEX_MIGRATION_INDEX_EXISTS_ALREADY, exists.getErrorCode());
            assertTrue(oss.existsIndex(newIndex));
            // A migration that fails on the way removes its half-made index.
            failedIndex = oss.newIndexNameForAlias(ALIAS);
            String half = failedIndex;
            assertThrows(IndexMigrationException.class, () -> new BpcConfigurationIndexMigrationFromModelVersion17To18(oss)
                    .migrate(new IndexToMigrate(ALIAS, "tmodule-missing"), new IndexToMigrate(ALIAS, half)));
            assertFalse(oss.existsIndex(failedIndex));
            assertEquals(newIndex, oss.getBpcIndexNameForAlias(ALIAS));
        } finally {
            for (String index : new String[] { oldIndex, newIndex, failedIndex }) {
                if (index != null) {
                    oss.deleteIndex(index);
                }
            }
        }
    }

    private static IndexRequest document(String moduleId, String instanceId, String name, String type, Object value) {
        String id = moduleId + "_" + instanceId + "_" + name;
        Map<String, Object> source = new HashMap<>();
        source.put("id", id);
        source.put("moduleId", moduleId);
        source.put("instanceId", instanceId);
        source.put("instanceType", "none");
        source.put("name", name);
        source.put("type", type);
        source.put("value", value);
        return new IndexRequest(ALIAS).id(id).source(source);
    }
}
