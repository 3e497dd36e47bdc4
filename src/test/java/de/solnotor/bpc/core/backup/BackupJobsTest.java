/*
 * Drives the backup jobs of the running test program through BackupManager, with tbackupjob-data
 * as the index that gets backed up. infos reads the job list reported through the plugin and
 * backupJobsSetting reads the _core setting backupJobs. Both are polled with until, because
 * scheduling and deletion show up there only later. Periodic runs are tested on BackupJobImpl
 * instances built by job, and the repository cleanup job is started by hand through the Quartz
 * scheduler. The @AfterAll step deletes the snapshots whose names start with tbackupjob, and the
 * data index.
 */
package de.solnotor.bpc.core.backup;

import static de.solnotor.bpc.core.opensearch.plugin.SecondServer.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.service.QuartzSchedulerService;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;
import de.solnotor.bpc.util.JsonUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobDataMap;

/**
 * Backup jobs: the cluster actions relayed by the plugin to the master server, the periodic runs
 * and the repository cleanup job.
 */
class BackupJobsTest {

    @AfterAll
    static void cleanUp() throws Exception {
        BackupManager backupManager = TestProgram.service(BackupManager.class);
        for (BackupSnapshotInfo backup : backupManager.getAllBackups()) {
            // The prefix matches the snapshots of the cluster job, of the periodic job and
            // tbackupjob-clean.
            if (backup.getSnapshotName().asString().startsWith("tbackupjob")) {
                backupManager.deleteBackup(backup.getSnapshotName().asString());
            }
        }
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        if (oss.existsIndex("tbackupjob-data")) {
            oss.deleteIndex("tbackupjob-data");
        }
    }

    @Test
    void jobsAreScheduledStartedAndDeletedOnTheMasterServer() throws Exception {
        BackupManager backupManager = TestProgram.service(BackupManager.class);
        // put refreshes the index immediately, so the document is part of the snapshot taken
        // below.
        BackupManagerTest.put("tbackupjob-data", "1", "one");
        // The mandatory job of the bundled defaults runs although the setting names no job.
        until(() -> Boolean.TRUE.equals(infos().getOrDefault("bpc-configuration", Map.of()).get("scheduled")));

        // The entry has the settings and indices shape that BackupSetting.createFrom also reads in
        // job below.
        backupManager.scheduleBackupJobs(List.of(new BackupJobScheduleActionEntryDTO("tbackupjob-cluster", Map.of(
                "settings", Map.of("enabled", true, "intervalInSeconds", 3600, "keepBackupsDurationInSeconds", 86400),
                "indices", List.of("tbackupjob-data")))));
        // The job info is read as soon as the identifier appears, while the stored backupJobs
        // setting is awaited on its own.
        until(() -> backupManager.getIdentifiersOfBackupJobs().contains("tbackupjob-cluster"));
        assertEquals(List.of("tbackupjob-data"), infos().get("tbackupjob-cluster").get("indicesToBackup"));
        until(() -> backupJobsSetting().containsKey("tbackupjob-cluster"));

        // A manual start names the snapshot after the job identifier followed by -backup-, and
        // backs up only the job's indices.
        BackupSnapshotInfo started = backupManager.startBackupJob("tbackupjob-cluster");
        assertTrue(started.getSnapshotName().asString().startsWith("tbackupjob-cluster-backup-"), started.toString());
        assertEquals(List.of("tbackupjob-data"), started.getIndices());
        assertEquals("SUCCESS", backupManager.getBackupInfo(started.getSnapshotName().asString()).getState());

        // An unknown identifier fails with the error code BACKUP_JOB_NOT_FOUND.
        SystemException unknown = assertThrows(SystemException.class, () -> backupManager.startBackupJob("tbackupjob-unknown"));
        assertEquals(BpcErrorCode.BACKUP_JOB_NOT_FOUND, unknown.getErrorCode());

        // Deletion must remove the job both from the scheduled identifiers and from the backupJobs
        // setting.
        backupManager.deleteBackupJob("tbackupjob-cluster");
        until(() -> !backupManager.getIdentifiersOfBackupJobs().contains("tbackupjob-cluster"));
        until(() -> !backupJobsSetting().containsKey("tbackupjob-cluster"));
    }

    @Test
    void jobsStopInMaintenanceModeAndRunAgainAfterIt() throws Exception {
        // Waits first for the bundled job to be scheduled, since this test may run before any
        // other test has waited for it.
        until(() -> Boolean.TRUE.equals(infos().getOrDefault("bpc-configuration", Map.of()).get("scheduled")));
        EventManager eventManager = TestProgram.service(EventManager.class);
        // The acknowledge event with enabled true unschedules the jobs, and with false schedules
        // them again, as the plugin's scheduled flag shows.
        eventManager.fireEvent("de/solnotor/bpc/core/maintenanceMode/acknowledge", "enabled", true);
        until(() -> Boolean.FALSE.equals(infos().get("bpc-configuration").get("scheduled")));
        eventManager.fireEvent("de/solnotor/bpc/core/maintenanceMode/acknowledge", "enabled", false);
        until(() -> Boolean.TRUE.equals(infos().get("bpc-configuration").get("scheduled")));
    }

    @Test
    void periodicRunCreatesADueBackupAndDeletesExpiredOnes() throws Exception {
        BackupManager backupManager = TestProgram.service(BackupManager.class);
        BackupManagerTest.put("tbackupjob-data", "1", "one");

        // A fresh job with an interval of one hour and a retention of one hour; with no previous
        // backup its first run is due.
        BackupJobImpl job = job(true, 3600);
        BackupSnapshotInfo first = backupManager.createBackupForBackupJob(job);
        assertTrue(first.getSnapshotName().asString().startsWith("tbackupjob-periodic-backup-"));
        // The job records the start time of the snapshot it just made.
        assertEquals(first.getStartTimeInMillis(), job.getTimestampOfLastestBackup());
        // A new instance with the same identifier still sees the first backup as recent, so the
        // due check does not depend on the timestamp kept in the first instance.
        assertNull(backupManager.createBackupForBackupJob(job(true, 3600)), "not due before the interval has passed");
        assertEquals(Set.of(first.getSnapshotName().asString()), periodicBackups());

        // A disabled job keeps its backups, an enabled one deletes those older than the retention period.
        assertNull(backupManager.createBackupForBackupJob(job(false, 0)));
        assertEquals(Set.of(first.getSnapshotName().asString()), periodicBackups());
        // With a retention of 0 seconds, every periodic backup counts as expired and is deleted.
        // Nothing new is created because the hour has not passed.
        assertNull(backupManager.createBackupForBackupJob(job(true, 0)));
        assertEquals(Set.of(), periodicBackups());
    }

    @Test
    void theMasterCleansUpTheRepository() throws Exception {
        BackupManager backupManager = TestProgram.service(BackupManager.class);
        BackupManagerTest.put("tbackupjob-data", "1", "one");
        // A proper snapshot, which must survive the cleanup.
        backupManager.createBackup(SnapshotName.parse("tbackupjob-clean"), Set.of("tbackupjob-data"));
        // A directory under the repository's indices folder holding a file that no snapshot refers
        // to.
        Path stray = Files.createDirectories(Paths.get("target", "test-data", "opensearch", "snapshots", "bpc", "indices", "tbackupjobstray"));
        Files.writeString(stray.resolve("snap-x.dat"), "stray");

        // Scheduled when this server became the master server.
        TestProgram.service(QuartzSchedulerService.class).manuallyStartJob("bpc_backup", "backup_repository_cleanup", new JobDataMap());
        // The cleanup runs in the background, so the test waits for the stray directory to vanish
        // before checking the real snapshot.
        until(() -> !Files.exists(stray));
        assertEquals("SUCCESS", backupManager.getBackupInfo("tbackupjob-clean").getState());
    }

    private static BackupJobImpl job(boolean enabled, long keepBackupsDurationInSeconds) throws Exception {
        BackupSetting setting = BackupSetting.createFrom(Map.of(
                "settings", Map.of("enabled", enabled, "intervalInSeconds", 3600, "keepBackupsDurationInSeconds", keepBackupsDurationInSeconds),
                "indices", List.of("tbackupjob-data")));
        // Every job built here has the identifier tbackupjob-periodic, so its snapshots start with
        // tbackupjob-periodic-backup-.
        return new BackupJobImpl(TestProgram.start(), "tbackupjob-periodic", setting);
    }

    private static Set<String> periodicBackups() throws Exception {
        // Only the periodic job's snapshots are counted, so backups made by other tests do not
        // disturb the set comparisons.
        return TestProgram.service(BackupManager.class).getAllBackups().stream().map(backup -> backup.getSnapshotName().asString())
                .filter(name -> name.startsWith("tbackupjob-periodic-")).collect(Collectors.toSet());
    }

    /** The backup jobs of the master server, by identifier; empty while the plugin is not reachable yet. */
    private static Map<String, Map<String, Object>> infos() throws Exception {
        BackupJobInfosDTO infos = TestProgram.service(BackupManager.class).getBackupJobInfos();
        if (infos == null) {
            return Map.of();
        }
        // The DTO is turned into a map and its backupJobInfos list keyed by backupJobIdentifier.
        // toMap throws if an identifier appears twice.
        List<Map<String, Object>> jobs = (List<Map<String, Object>>) JsonUtil.convertPojoToMap(infos).get("backupJobInfos");
        return jobs.stream().collect(Collectors.toMap(job -> (String) job.get("backupJobIdentifier"), job -> job));
    }

    private static Map<String, Object> backupJobsSetting() throws Exception {
        // The stored value of the _core setting backupJobs, keyed by job identifier.
        return TestProgram.service(ModuleManager.class).getModuleById("_core").getConfiguration().getSetting("backupJobs")
                .getSettingValue().asMap();
    }
}
