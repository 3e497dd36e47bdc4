/*
 * Exercises BackupManager against the OpenSearch of the running test program. It covers creating,
 * listing, deleting, restoring, activating, downloading and exporting snapshots, and moving the
 * repository through the backupRepository setting. Test documents are written with put, which
 * refreshes at once so that the next snapshot contains them, and read back with get straight from
 * the OpenSearch client. Snapshot and index names share the tbackup prefix so that the @AfterAll
 * step can remove them. Tests that change a setting or the repository location put them back in
 * finally blocks, because the program and the repository are shared with other test classes.
 */
package de.solnotor.bpc.core.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.backup.BackupActivatedInfo;
import de.solnotor.bpc.api.backup.BackupRestoredInfo;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.backup.exception.BackupConflictException;
import de.solnotor.bpc.api.backup.exception.BackupNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.opensearch.action.admin.cluster.repositories.get.GetRepositoriesRequest;
import org.opensearch.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;

/**
 * Backups (OpenSearch snapshots in the repository of the _core setting backupRepository) through
 * the BackupManager service.
 */
class BackupManagerTest {

    /**
     * The plain indices the tests may create; indices behind the alias tbackup-alias have
     * generated names and are removed by prefix instead.
     */
    private static final List<String> INDICES = List.of("tbackup-a", "tbackup-b", "tbackup-restored", "tbackup-conf",
            "bpc-configuration-tbackup");

    @AfterAll
    static void cleanUp() throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        BackupManager backupManager = TestProgram.service(BackupManager.class);
        for (BackupSnapshotInfo backup : backupManager.getAllBackups()) {
            if (backup.getSnapshotName().asString().startsWith("tbackup-")) {
                backupManager.deleteBackup(backup.getSnapshotName().asString());
            }
        }
        deleteIndices(INDICES.toArray(new String[0]));
        // Activation leaves an old and a new index behind tbackup-alias, both named with that
        // prefix, so the prefix finds them.
        for (String index : oss.getAllIndexNamesWithPrefix("tbackup-alias")) {
            oss.deleteIndex(index);
        }
    }

    @Test
    void createListGetAndDelete() throws Exception {
        BackupManager backupManager = TestProgram.service(BackupManager.class);
        put("tbackup-a", "1", "one");

        // The snapshot holds plain indices only, so isBpcConfigurationIndex is false.
        BackupSnapshotInfo created = backupManager.createBackup(SnapshotName.parse("tbackup-list"), Set.of("tbackup-a"));
        assertEquals("SUCCESS", created.getState());
        assertEquals(List.of("tbackup-a"), created.getIndices());
        assertFalse(created.isBpcConfigurationIndex());

        assertTrue(names(backupManager.getAllBackups()).contains("tbackup-list"));
        BackupSnapshotInfo got = backupManager.getBackupInfo("tbackup-list");
        // The same start time shows that reading back by name returns the same snapshot.
        assertEquals(created.getStartTimeInMillis(), got.getStartTimeInMillis());
        assertEquals(List.of("tbackup-a"), got.getIndices());

        assertEquals("tbackup-list", backupManager.deleteBackup("tbackup-list").getSnapshotName().asString());
        assertFalse(names(backupManager.getAllBackups()).contains("tbackup-list"));
        // Once the snapshot is deleted, both reading it and deleting it again report
        // BackupNotFoundException.
        assertThrows(BackupNotFoundException.class, () -> backupManager.getBackupInfo("tbackup-list"));
        assertThrows(BackupNotFoundException.class, () -> backupManager.deleteBackup("tbackup-list"));
    }

    @Test
    void restoreNeverOverwritesAnIndex() throws Exception {
        BackupManager backupManager = TestProgram.service(BackupManager.class);
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        put("tbackup-a", "1", "one");
        put("tbackup-b", "2", "two");
        backupManager.createBackup(SnapshotName.parse("tbackup-restore-single"), Set.of("tbackup-a"));
        backupManager.createBackup(SnapshotName.parse("tbackup-restore-multi"), Set.of("tbackup-a", "tbackup-b"));

        // With a target name, the snapshot's single index is restored under that name, and the
        // info reports both names.
        BackupRestoredInfo restored = backupManager.restoreBackup("tbackup-restore-single", "tbackup-restored");
        assertEquals("tbackup-a", restored.getRestoredFromIndex());
        assertEquals("tbackup-restored", restored.getRestoredToIndex());
        assertEquals("one", get("tbackup-restored", "1"));
        // Restoring again to the existing target, or with null to the original name while
        // tbackup-a still exists, conflicts instead of overwriting.
        assertThrows(BackupConflictException.class, () -> backupManager.restoreBackup("tbackup-restore-single", "tbackup-restored"));
        assertThrows(BackupConflictException.class, () -> backupManager.restoreBackup("tbackup-restore-single", null));

        // One existing index blocks the whole multi-index restore.
        oss.deleteIndex("tbackup-b");
        // The refusal comes before anything is restored: tbackup-b is still absent afterwards.
        assertThrows(BackupConflictException.class, () -> backupManager.restoreBackup("tbackup-restore-multi", null));
        assertFalse(oss.existsIndex("tbackup-b"));
        oss.deleteIndex("tbackup-a");
        // With both indices deleted, a null target restores each index under its original name.
        backupManager.restoreBackup("tbackup-restore-multi", null);
        assertEquals("one", get("tbackup-a", "1"));
        assertEquals("two", get("tbackup-b", "2"));
        assertThrows(BackupNotFoundException.class, () -> backupManager.restoreBackup("tbackup-missing", null));
    }

    @Test
    void activateReplacesPlainIndicesAndMovesTheAliasOfBpcIndices() throws Exception {
        BackupManager backupManager = TestProgram.service(BackupManager.class);
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        // createIndex on tbackup-alias gives an index reached through that alias. The snapshot
        // takes the real index name.
        oss.createIndex("tbackup-alias");
        String aliasedIndex = oss.getIndexNamesWithAlias("tbackup-alias").iterator().next();
        put("tbackup-alias", "1", "old");
        put("tbackup-a", "1", "old");
        // The snapshot holds the old values, and the puts after it write new ones through the
        // alias and into the plain index.
        backupManager.createBackup(SnapshotName.parse("tbackup-activate"), Set.of(aliasedIndex, "tbackup-a"));
        put("tbackup-alias", "1", "new");
        put("tbackup-a", "1", "new");

        // Both indices get their old values back. The plain index is replaced, while the aliased
        // one gets a new index behind the alias and the former index is closed, not deleted.
        BackupActivatedInfo activated = backupManager.activateBackup("tbackup-activate");
        assertEquals("tbackup-activate", activated.getBackupName());
        assertFalse(activated.isBpcConfigurationIndex());
        assertEquals("old", get("tbackup-a", "1"));
        assertEquals("old", get("tbackup-alias", "1"));
        Set<String> withAlias = oss.getIndexNamesWithAlias("tbackup-alias");
        assertEquals(1, withAlias.size());
        assertNotEquals(aliasedIndex, withAlias.iterator().next());
        // The closed former index keeps the alias prefix, so cleanUp deletes it.
        assertTrue(oss.isClosed(aliasedIndex));
    }

    @Test
    void downloadStreamsTheDocumentsOfAllIndicesAndDropsTheTemporaryIndices() throws Exception {
        BackupManager backupManager = TestProgram.service(BackupManager.class);
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        // Documents left by earlier tests would otherwise show up in the download.
        deleteIndices("tbackup-a", "tbackup-b");
        put("tbackup-a", "1", "one");
        put("tbackup-a", "2", "two");
        put("tbackup-b", "3", "three");
        backupManager.createBackup(SnapshotName.parse("tbackup-download"), Set.of("tbackup-a", "tbackup-b"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The content is a JSON array with one entry per index, giving the index name and the
        // index's documents under data.
        backupManager.downloadSnapshotContent("tbackup-download").write(out);
        List<Map<String, Object>> content = new ObjectMapper().readValue(out.toString(StandardCharsets.UTF_8), List.class);
        // For this data, tbackup-a maps to the values one and two and tbackup-b to three. Sets are
        // used so that the comparison ignores document order.
        Map<Object, Object> valuesByIndex = content.stream().collect(Collectors.toMap(entry -> entry.get("index"),
                entry -> ((List<Map<String, Object>>) entry.get("data")).stream().map(doc -> doc.get("value")).collect(Collectors.toSet())));
        assertEquals(Map.of("tbackup-a", Set.of("one", "two"), "tbackup-b", Set.of("three")), valuesByIndex);
        // The snapshot is read through temporary indices named bpc-tmp- plus the index name, and
        // these must be gone after the write.
        assertFalse(oss.existsIndex("bpc-tmp-tbackup-a"));
        assertFalse(oss.existsIndex("bpc-tmp-tbackup-b"));
    }

    @Test
    void exportReadsTheSettingsOfABackedUpConfigurationIndex() throws Exception {
        BackupManager backupManager = TestProgram.service(BackupManager.class);
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        // The real name behind the bpc-configuration alias, used to look for a leftover temporary
        // index.
        String configurationIndex = oss.getBpcIndexNameForAlias("bpc-configuration");
        // Naming the alias is enough for the snapshot to be recognised as a configuration backup
        // stamped with this core's model version.
        BackupSnapshotInfo created = backupManager.createBackup(SnapshotName.parse("tbackup-config"), Set.of("bpc-configuration"));
        assertTrue(created.isBpcConfigurationIndex());
        assertEquals(backupManager.getModelVersionOfBpcConfigurationIndexForThisCoreVersion(), created.getIndexModelVersion());
        assertEquals(created.getIndexModelVersion(), backupManager.getBackupInfo("tbackup-config").getIndexModelVersion());

        // Converted with Jackson to a plain map, so that modelVersion and the module list can be
        // read.
        Map<String, Object> export = new ObjectMapper().convertValue(backupManager.exportBpcConfiguration("tbackup-config"), Map.class);
        assertEquals(created.getIndexModelVersion(), export.get("modelVersion"));
        Map<String, Object> core = ((List<Map<String, Object>>) export.get("modules")).stream()
                .filter(module -> "_core".equals(module.get("moduleId"))).findFirst().orElseThrow();
        // The export of the _core module must contain its backupRepository setting.
        assertTrue(String.valueOf(core.get("settings")).contains("backupRepository"), String.valueOf(core));
        assertFalse(oss.existsIndex("bpc-tmp-" + configurationIndex));

        put("tbackup-a", "1", "one");
        backupManager.createBackup(SnapshotName.parse("tbackup-noconfig"), Set.of("tbackup-a"));
        // A snapshot without a configuration index cannot be exported and conflicts.
        assertThrows(BackupConflictException.class, () -> backupManager.exportBpcConfiguration("tbackup-noconfig"));
    }

    @Test
    void aConfigurationBackupOfAnUnsupportedModelVersionIsNotActivated() throws Exception {
        BackupManager backupManager = TestProgram.service(BackupManager.class);
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        // This index counts as a configuration index here and is marked with a model version one
        // below the lowest supported one.
        put("bpc-configuration-tbackup", "1", "one");
        oss.setModelVersion("bpc-configuration-tbackup", backupManager.getLowestSupportedModelVersionOfBpcConfigurationIndex() - 1);
        BackupSnapshotInfo created = backupManager.createBackup(SnapshotName.parse("tbackup-oldmodel"), Set.of("bpc-configuration-tbackup"));
        // The snapshot keeps the model version the index had when it was backed up.
        assertEquals(backupManager.getLowestSupportedModelVersionOfBpcConfigurationIndex() - 1, created.getIndexModelVersion());
        put("bpc-configuration-tbackup", "1", "changed");

        // Activation is refused, and the check below shows that the current index was left
        // unchanged.
        assertThrows(BackupConflictException.class, () -> backupManager.activateBackup("tbackup-oldmodel"));
        assertEquals("changed", get("bpc-configuration-tbackup", "1"));
    }

    @Test
    void activatingAConfigurationBackupBringsBackItsSettings() throws Exception {
        BackupManager backupManager = TestProgram.service(BackupManager.class);
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        ModuleManager moduleManager = TestProgram.service(ModuleManager.class);
        ModuleConfiguration core = moduleManager.getModuleById("_core").getConfiguration();
        String configurationIndex = oss.getBpcIndexNameForAlias("bpc-configuration");
        // The setting is stored before the snapshot and changed after it, so activation must bring
        // back the value backedUp.
        core.addSetting(new SimpleSettingImpl("backedUp", "tbackupSetting", "text", "_core", null, null));
        backupManager.createBackup(SnapshotName.parse("tbackup-activate-config"), Set.of("bpc-configuration"));
        core.updateSetting(new SimpleSettingImpl("changed", "tbackupSetting", "text", "_core", null, null));
        try {
            assertTrue(backupManager.activateBackup("tbackup-activate-config").isBpcConfigurationIndex());
            // The alias moves to a new index and the former configuration index is closed, as with
            // other aliased indices.
            assertNotEquals(configurationIndex, oss.getBpcIndexNameForAlias("bpc-configuration"));
            assertTrue(oss.isClosed(configurationIndex));
            // The restored value must show in the stored settings and in a freshly fetched module
            // configuration. core is fetched again so that finally removes the setting from the
            // current configuration.
            assertEquals("backedUp", moduleManager.readModuleSettings("_core", null).get("tbackupSetting").getValue());
            core = moduleManager.getModuleById("_core").getConfiguration();
            assertEquals("backedUp", core.getSetting("tbackupSetting").getValue());
        } finally {
            core.removeSetting(core.getSetting("tbackupSetting"));
            // The closed former configuration index does not carry the tbackup prefix, so it is
            // deleted here rather than in cleanUp.
            oss.deleteIndex(configurationIndex);
        }
        assertFalse(moduleManager.readModuleSettings("_core", null).containsKey("tbackupSetting"));
    }

    @Test
    void theBackupRepositorySettingDefinesTheRepository() throws Exception {
        BackupManager backupManager = TestProgram.service(BackupManager.class);
        ModuleConfiguration core = TestProgram.service(ModuleManager.class).getModuleById("_core").getConfiguration();
        Setting original = core.getSetting("backupRepository");
        put("tbackup-a", "1", "one");
        try {
            // Points the repository at the location tbackup-repo; the test then polls until the
            // repository reports it.
            core.updateSetting(new SimpleSettingImpl(original, Map.of("type", "fs", "settings", Map.of("location", "tbackup-repo"))));
            awaitRepositoryLocation("tbackup-repo");
            backupManager.createBackup(SnapshotName.parse("tbackup-elsewhere"), Set.of("tbackup-a"));
            // Snapshot files are named snap- plus the snapshot UUID plus .dat, so finding this
            // file in tbackup-repo proves the snapshot went to the new location.
            String snapshotFile = "snap-" + snapshotUuid("tbackup-elsewhere") + ".dat";
            try (Stream<Path> files = Files.list(Paths.get("target", "test-data", "opensearch", "snapshots", "tbackup-repo"))) {
                assertTrue(files.anyMatch(file -> file.getFileName().toString().equals(snapshotFile)));
            }
            backupManager.deleteBackup("tbackup-elsewhere");
        } finally {
            // Puts the original setting back and waits for the location bpc, so that later tests
            // use the usual repository.
            core.updateSetting(original);
            awaitRepositoryLocation("bpc");
        }
    }

    private static void awaitRepositoryLocation(String location) throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        String current = null;
        // Up to 100 tries 100 ms apart, about ten seconds, stopping once the repository bpc_backup
        // reports the location. The sleep sits in the update part, so it only runs after a check
        // that did not match.
        for (int i = 0; i < 100 && !location.equals(current); i++, Thread.sleep(100)) {
            current = oss.getClient().snapshot().getRepository(new GetRepositoriesRequest(new String[] {"bpc_backup"}), RequestOptions.DEFAULT)
                    .repositories().get(0).settings().get("location");
        }
        // current holds the last location read, so a timeout fails with a readable comparison.
        assertEquals(location, current);
    }

    private static String snapshotUuid(String name) throws Exception {
        // Takes the first snapshot returned for the name in the repository bpc_backup.
        return TestProgram.service(OpenSearchService.class).getClient().snapshot()
                .get(new GetSnapshotsRequest("bpc_backup", new String[] {name}), RequestOptions.DEFAULT).getSnapshots().get(0).snapshotId().getUUID();
    }

    private static void deleteIndices(String... indices) throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        for (String index : indices) {
            if (oss.existsIndex(index)) {
                oss.deleteIndex(index);
            }
        }
    }

    private static Set<String> names(List<BackupSnapshotInfo> backups) {
        return backups.stream().map(backup -> backup.getSnapshotName().asString()).collect(Collectors.toSet());
    }

    /**
     * Package-visible so that BackupJobsTest can reuse it. The IMMEDIATE refresh makes the
     * document visible, and part of the next snapshot, as soon as the call returns.
     */
    static void put(String index, String id, String value) throws Exception {
        TestProgram.service(OpenSearchService.class).index(new IndexRequest(index).id(id).source(Map.of("value", value))
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
    }

    private static Object get(String index, String id) throws Exception {
        // Reads back the value field that put wrote.
        return TestProgram.service(OpenSearchService.class).getClient().get(new GetRequest(index, id), RequestOptions.DEFAULT)
                .getSourceAsMap().get("value");
    }
}
