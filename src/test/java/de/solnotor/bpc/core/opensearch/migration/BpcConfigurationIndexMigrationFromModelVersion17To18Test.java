/*
 * Tests the migration of the bpc-configuration index from model version 17 to 18, both as
 * BpcIndicesMigrator runs it and directly on a separate alias for the failure cases. olderIndex
 * copies the program's current index into a new index whose mapping metadata carries an older
 * model version, and puts it behind the alias. document builds raw setting documents with IDs of
 * the form moduleId_instanceId_name. The first test records each index it creates and, in finally,
 * moves the alias back to the program's index and deletes those indices. The second test checks
 * that an existing target index is kept and reported with an error code, and that a partly made
 * target is removed.
 */
package de.solnotor.bpc.core.opensearch.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.core.opensearch.OpenSearchServiceImpl;

import java.util.ArrayList;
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
 * The migration of bpc-configuration as the start runs it, on older copies of the program's own
 * index put behind its alias (moved back afterwards); the migration's error paths on an alias of
 * their own.
 */
class BpcConfigurationIndexMigrationFromModelVersion17To18Test {

    /**
     * The alias the program reads its configuration through; the first test points it at older
     * copies for a while.
     */
    private static final String ALIAS = ModuleManagerImpl.BPC_CONFIG_INDEX;
    /**
     * A separate alias for the failure cases, so the program's own index is never touched by them.
     */
    private static final String OTHER_ALIAS = "tmodule-configuration";

    @Test
    void theStartMigratesAModelVersion17IndexAndLeavesAModelVersion16One() throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        // Remembered so the finally block can point the alias back at it.
        String programIndex = oss.getBpcIndexNameForAlias(ALIAS);
        List<String> made = new ArrayList<>();
        try {
            // Below the lowest supported model version the index stays as it is.
            String oldIndex = olderIndex(oss, programIndex, 16, made);
            new BpcIndicesMigrator(oss).migrateBpcConfigurationIndex();
            // The alias still points at the version-16 copy, which keeps its version and stays
            // open.
            assertEquals(oldIndex, oss.getBpcIndexNameForAlias(ALIAS));
            assertEquals(16, oss.getModelVersion(oldIndex));
            assertFalse(oss.isClosed(oldIndex));

            // A second copy, now at version 17; the version-16 copy stays in the list and is
            // deleted at the end.
            oldIndex = olderIndex(oss, programIndex, 17, made);
            // Immediate refresh makes the documents searchable before the migration reads them.
            BulkRequest documents = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            // Each document covers one case: a renamed setting, a renamed setting of an instance,
            // a renamed key nested in a JSON value, the same setting under another instance, a
            // replaced source type inside a list, and a setting of another module that must stay
            // as it is.
            documents.add(document("logservice", "log1", "esLoggingEnabled", "boolean", true));
            documents.add(document("logservice", "log1", "es", "json", Map.of("parent", Map.of("index", "log"))));
            documents.add(document("logservice", "log1", "fields", "json", Map.of("parent", Map.of("amount", Map.of("type", "number", "skipES", true)))));
            documents.add(document("logservice", "noinstance", "es", "json", Map.of()));
            documents.add(document("analysis", "noinstance", "dataSets_configs", "json", List.of(Map.of("sourceType", "Elasticsearch"), Map.of("sourceType", "Jdbc"))));
            documents.add(document("_core", "noinstance", "tmoduleSetting", "text", "kept"));
            assertFalse(oss.bulk(documents, RequestOptions.DEFAULT).hasFailures());

            // The same migrator run now finds version 17 and migrates.
            new BpcIndicesMigrator(oss).migrateBpcConfigurationIndex();
            String newIndex = oss.getBpcIndexNameForAlias(ALIAS);
            // Added before the assertions so the cleanup also deletes the new index if one of them
            // fails.
            made.add(newIndex);
            assertNotEquals(oldIndex, newIndex);
            assertEquals(18, oss.getModelVersion(newIndex));
            // The old index is closed, not deleted.
            assertTrue(oss.isClosed(oldIndex));
            Map<String, Map<String, Object>> migrated = new HashMap<>();
            // Searching through the alias reads the new index; hits are collected by document ID.
            oss.search(new SearchRequest(ALIAS), hit -> migrated.put(hit.getId(), hit.getSourceAsMap()));
            // The renamed setting gets a new document ID, and the old ID is gone.
            assertFalse(migrated.containsKey("logservice_log1_esLoggingEnabled"));
            assertEquals("openSearchLoggingEnabled", migrated.get("logservice_log1_openSearchLoggingEnabled").get("name"));
            assertEquals(true, migrated.get("logservice_log1_openSearchLoggingEnabled").get("value"));
            // The ID field inside the source is rewritten as well as the document ID.
            assertEquals("logservice_log1_openSearch", migrated.get("logservice_log1_openSearch").get("id"));
            // Only the nested key is renamed; the type and the flag value stay.
            assertEquals(Map.of("parent", Map.of("amount", Map.of("type", "number", "skipOS", true))), migrated.get("logservice_log1_fields").get("value"));
            // The same setting under the other instance is still found under its old ID.
            assertTrue(migrated.containsKey("logservice_noinstance_es"));
            // Only the matching source type is replaced; the other list entry and the order stay.
            assertEquals(List.of(Map.of("sourceType", "OpenSearch"), Map.of("sourceType", "Jdbc")), migrated.get("analysis_noinstance_dataSets_configs").get("value"));
            assertEquals("kept", migrated.get("_core_noinstance_tmoduleSetting").get("value"));
        } finally {
            // The alias moves back before the copies are deleted, so it never points at a deleted
            // index.
            oss.moveAlias(ALIAS, programIndex);
            for (String index : made) {
                oss.deleteIndex(index);
            }
        }
    }

    @Test
    void aMigrationKeepsAnIndexThatExistsAndRemovesAHalfMadeOne() throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        // createIndex returns the name of the index it made.
        String existing = oss.createIndex(oss.newIndexNameForAlias(OTHER_ALIAS), OTHER_ALIAS, null, null);
        String failedIndex = null;
        try {
            // Source and target are the same index, so the migration must refuse and name the
            // index-exists error.
            IndexMigrationException exists = assertThrows(IndexMigrationException.class, () -> new BpcConfigurationIndexMigrationFromModelVersion17To18(oss)
                    .migrate(new IndexToMigrate(OTHER_ALIAS, existing), new IndexToMigrate(OTHER_ALIAS, existing)));
            assertEquals(CoreErrorCode.INDEX_MIGRATION_INDEX_EXISTS_ALREADY, exists.getErrorCode());
            // The refused migration leaves the existing index in place.
            assertTrue(oss.existsIndex(existing));

            // The name is generated but no index is created under it.
            failedIndex = oss.newIndexNameForAlias(OTHER_ALIAS);
            // The lambda below needs an effectively final variable, and failedIndex is assigned
            // more than once.
            String half = failedIndex;
            assertThrows(IndexMigrationException.class, () -> new BpcConfigurationIndexMigrationFromModelVersion17To18(oss)
                    .migrate(new IndexToMigrate(OTHER_ALIAS, "tmodule-missing"), new IndexToMigrate(OTHER_ALIAS, half)));
            // Whatever was made under the target name is gone after the failure, and the alias
            // still points at the existing index.
            assertFalse(oss.existsIndex(failedIndex));
            assertEquals(existing, oss.getBpcIndexNameForAlias(OTHER_ALIAS));
        } finally {
            oss.deleteIndex(existing);
        }
    }

    /** A copy of the program's index marked with the older model version, put behind the alias. */
    private static String olderIndex(OpenSearchService oss, String programIndex, int modelVersion, List<String> made) throws Exception {
        // The program's mapping is copied into a HashMap so _meta can be replaced in the copy.
        Map<String, Object> mapping = new HashMap<>(oss.getMapping(programIndex));
        // The model version sits in _meta under the key the service reads it from.
        mapping.put("_meta", Map.of(OpenSearchServiceImpl.META_DATA_KEY_MODEL_VERSION, modelVersion));
        String index = oss.createIndex(oss.newIndexNameForAlias(ALIAS), ALIAS, null, mapping);
        // Recorded before the reindex, so the cleanup also covers a copy whose reindex fails.
        made.add(index);
        // Copies the documents of the program's index into the older-version copy.
        oss.reindex(programIndex, index, null);
        return index;
    }

    private static IndexRequest document(String moduleId, String instanceId, String name, String type, Object value) {
        // The ID follows the moduleId_instanceId_name form the migration assertions look up.
        String id = moduleId + "_" + instanceId + "_" + name;
        Map<String, Object> source = new HashMap<>();
        source.put("id", id);
        source.put("moduleId", moduleId);
        source.put("instanceId", instanceId);
        // Every test document gets the same instance type.
        source.put("instanceType", "none");
        source.put("name", name);
        source.put("type", type);
        source.put("value", value);
        // Indexed through the alias, so it lands in whichever index the alias points at, here the
        // version-17 copy.
        return new IndexRequest(ALIAS).id(id).source(source);
    }
}
