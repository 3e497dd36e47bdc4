/*
 * Tests replication jobs end to end. Each test creates a table over JDBC, creates a job as a
 * replicator module instance, and waits until the job runs on this server. It then drives the job
 * through the plugin manager (forced run, restart, manual tail sync) or the Quartz scheduler. The
 * effects are checked in the OpenSearch documents, the index metadata, job stats, consistency
 * checks, log indices and the stats the plugin gathers from all servers. Shared services and the
 * "trepl" data source configuration are set up once before all tests. Jobs are tracked per test
 * and removed after each one, together with their indices and tables. Asynchronous results are
 * polled for up to 60 s.
 */
package de.solnotor.bpc.core.replicator;

import static de.solnotor.bpc.core.opensearch.plugin.SecondServer.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheck;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobLogData;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogServiceImpl;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogData;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogServiceImpl;
import de.solnotor.bpc.core.service.QuartzSchedulerService;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromServerDTO;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.quartz.JobDataMap;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Replication jobs from the PostgreSQL database "bpc" (see .ci/run) into OpenSearch, created as
 * instances of the replicator module and started by the plugin stand-in's orchestration.
 */
class ReplicationJobsTest {

    /**
     * Used both for the data source configuration and for the direct JDBC statements of the sql
     * helper, always with user and password "bpc".
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/bpc";
    /** A cron pattern of scheduled tasks the tests start themselves. */
    private static final String NEVER = "0 0 0 1 1 ? 2099";

    /**
     * Created once before all tests and deleted after them.
     */
    private static Configuration dataSource;
    private static ReplicationModule module;
    private static ReplicationManager manager;
    private static OpenSearchService oss;
    private static OpenSearchBpcPluginManager plugin;
    /**
     * The jobs created by the running test. JUnit creates a new instance for each test by default,
     * so the list starts empty every time.
     */
    private final List<ModuleInstance> jobs = new ArrayList<>();

    @BeforeAll
    static void dataSource() throws Exception {
        // The update publishes the JDBC properties under this PID. The data source name "trepl"
        // given here is the default dataSourceName of every job that startJob creates.
        dataSource = TestProgram.service(ConfigurationAdmin.class).getConfiguration("org.ops4j.datasource-trepl", null);
        dataSource.update(new Hashtable<>(Map.of("dataSourceName", "trepl", "url", URL, "user", "bpc", "password", "bpc")));
        module = TestProgram.service(ModuleManager.class).getModuleByClass(ReplicationModule.class);
        manager = TestProgram.service(ReplicationManager.class);
        oss = TestProgram.service(OpenSearchService.class);
        plugin = TestProgram.service(OpenSearchBpcPluginManager.class);
    }

    @AfterAll
    static void removeDataSource() throws Exception {
        dataSource.delete();
    }

    @AfterEach
    void removeJobs() throws Exception {
        // Tears a job down in order: delete the instance, notify the module, and remove it from
        // the module manager, then drop its data.
        for (ModuleInstance job : jobs) {
            // The table name is read before the instance is deleted. It doubles as the alias of
            // the job's index, because startJob's default "index" setting is the table name.
            String table = job.getConfiguration().getSettingValue("table").asString();
            job.deleteInstance();
            module.moduleInstanceDeleted(job);
            TestProgram.service(ModuleManager.class).deleteModuleInstance(job);
            // Every concrete index behind the alias is deleted, including one that a shadow copy
            // put in place of the first.
            for (String index : oss.getIndexNamesWithAlias(table)) {
                oss.deleteIndex(index);
            }
            sql("DROP TABLE IF EXISTS " + table);
        }
    }

    @Test
    void periodicRunsReplicateNewAndChangedRecordsAndReportTheirStats() throws Exception {
        // Weeks apart, so the runs step over the empty days between them.
        table("trepl_periodic", 1, "a", minutesAgo(30 * 24 * 60), 2, "b", minutesAgo(120));
        // A replicationDelay of 0 overrides the default 3600. The interval of 1 lets the periodic
        // runs work without forced starts. The NAME column is written as "title".
        startJob("trepl-periodic", "trepl_periodic", "replicationDelay", 0, "replicationInterval", 1, "fieldNames", Map.of("NAME", "title"));
        until(60, () -> ids("trepl_periodic").equals(Set.of("1", "2")));
        Map<String, Object> one = doc("trepl_periodic", "1");
        assertEquals("a", one.get("title"));
        // The amount is the id plus a half, so row 1 has 1.5.
        assertEquals(1.5, one.get("amount"));
        // The TIMESTAMP column must arrive as a date field in the index mapping.
        assertEquals("date", oss.getFieldsTypeMapping("trepl_periodic").get("last_update"));

        sql("INSERT INTO trepl_periodic VALUES (3, 'c', 3, ?)", minutesAgo(2));
        sql("UPDATE trepl_periodic SET name = 'a2', last_update = ? WHERE id = 1", minutesAgo(2));
        // Waits for both the new row 3 and the renamed row 1 to arrive.
        until(60, () -> ids("trepl_periodic").size() == 3 && "a2".equals(doc("trepl_periodic", "1").get("title")));

        // The stats as the plugin collects them from the servers (2 records in the run that created
        // the index, 2 in a later one).
        until(60, () -> ((Number) pluginStats("trepl-periodic").get("totalRecordCount")).intValue() == 4);
        // pluginStats takes this job's stats from whichever server reports it.
        Map<?, ?> stats = pluginStats("trepl-periodic");
        assertEquals("trepl_periodic", stats.get("index"));
        // Only checked as at least 1, because the job count is not pinned to an exact value.
        assertTrue(((Number) stats.get("jobCount")).intValue() >= 1, stats.toString());
        assertNull(stats.get("lastOccurredException"));
    }

    @Test
    void forcedStartRunsAJobThatGoesOnWhereItStoppedUntilARestart() throws Exception {
        table("trepl_forced", 1, "a", minutesAgo(2 * 24 * 60), 2, "b", minutesAgo(60));
        startJob("trepl-forced", "trepl_forced");
        forcedRun("trepl-forced");
        assertEquals(Set.of("1", "2"), ids("trepl_forced"));
        String restartMarker = "lastUpdateTimestampOnRestart_trepl-forced";
        // After a run, the index metadata holds a restart marker for this job.
        assertNotNull(oss.getMetaDataValue("trepl_forced", restartMarker));

        // The job started anew (as when the plugin moves it) goes on where the last run stopped,
        // so a lost document stays lost ...
        oss.delete(new DeleteRequest("trepl_forced", "1"), RequestOptions.DEFAULT);
        // Stopping and starting keeps the marker, so the next run goes on after the last timestamp
        // and does not re-read row 1.
        manager.stopReplicationJob("trepl-forced");
        manager.startReplicationJob("trepl-forced");
        forcedRun("trepl-forced");
        assertEquals(Set.of("2"), ids("trepl_forced"));

        // ... until a restart sends the job back to its start date.
        plugin.sendRestartOfReplicationJobAction("trepl-forced", null);
        until(60, () -> oss.getMetaDataValue("trepl_forced", restartMarker) == null);
        forcedRun("trepl-forced");
        assertEquals(Set.of("1", "2"), ids("trepl_forced"));
    }

    @Test
    void tailSyncCatchesRecordsCommittedBehindTheRegularRun() throws Exception {
        // The last update column holds the wall-clock time of a zone far from the JVM's.
        String zone = "Pacific/Kiritimati";
        // Truncating to whole seconds leaves no fractional part that could differ between the
        // stored timestamp and the expected formatted value.
        Instant fiveMinutesAgo = Instant.now().minus(5, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS);
        // The row stores the clock time of that zone without a zone. The job is told the zone, so
        // it can turn the value back into the right instant, as checked below.
        table("trepl_tail", 1, "a", wallClock(fiveMinutesAgo, zone));
        startJob("trepl-tail", "trepl_tail", "lastUpdateColumnTimeZone", zone, "tailSyncEnabled", true,
                "tailSyncCronPattern", NEVER, "tailSyncTimeRangeInMinutes", 30);
        forcedRun("trepl-tail");
        assertEquals(oss.formatForOpenSearch(fiveMinutesAgo), doc("trepl_tail", "1").get("last_update"));
        // Row 2's last update lies 5 minutes before row 1's, which the last run has already
        // passed. The regular run therefore skips it, while the tail sync re-reads the last 30
        // minutes and picks it up.
        sql("INSERT INTO trepl_tail VALUES (2, 'late', 2, ?)", wallClock(fiveMinutesAgo.minus(5, ChronoUnit.MINUTES), zone));
        forcedRun("trepl-tail");
        assertEquals(Set.of("1"), ids("trepl_tail"));

        plugin.sendManualStartOfTailsyncAction("trepl-tail", null);
        until(60, () -> ids("trepl_tail").equals(Set.of("1", "2")));
    }

    @Test
    void shadowCopyDropsTheDocumentsOfDeletedRecords() throws Exception {
        table("trepl_shadow", 1, "a", minutesAgo(24 * 60), 2, "b", minutesAgo(60));
        // The cron pattern never fires, so only the manual start below runs the shadow copy.
        startJob("trepl-shadow", "trepl_shadow", "shadowCopyEnabled", true, "shadowCopyCronPattern", NEVER);
        forcedRun("trepl-shadow");
        // The index names before the copy, so the test can see when the alias points elsewhere.
        Set<String> indices = oss.getIndexNamesWithAlias("trepl_shadow");
        sql("DELETE FROM trepl_shadow WHERE id = 2");

        // Starts the scheduled task of group "shadow_copy" for this job directly.
        TestProgram.service(QuartzSchedulerService.class).manuallyStartJob("trepl-shadow", "shadow_copy", new JobDataMap());
        // Done once the alias resolves to other names and the shadow copy is no longer running.
        until(60, () -> !oss.getIndexNamesWithAlias("trepl_shadow").equals(indices) && !job("trepl-shadow").getShadowCopy().isRunning());
        assertEquals(Set.of("1"), ids("trepl_shadow"));
        // The old index must be gone, not just detached from the alias.
        assertFalse(oss.existsIndex(indices.iterator().next()));
        // The restart marker exists again in the new index.
        assertNotNull(oss.getMetaDataValue("trepl_shadow", "lastUpdateTimestampOnRestart_trepl-shadow"));

        // The regular runs go on in the new index.
        sql("INSERT INTO trepl_shadow VALUES (3, 'c', 3, ?)", minutesAgo(2));
        forcedRun("trepl-shadow");
        // The new row 3 arrives and the deleted row 2 stays absent, so regular runs work on the
        // new index.
        assertEquals(Set.of("1", "3"), ids("trepl_shadow"));
    }

    @Test
    void consistencyCheckFindsDocumentsMissingInTheIndex() throws Exception {
        table("trepl_check", 1, "a", minutesAgo(2 * 24 * 60), 2, "b", minutesAgo(60));
        // With a frequency of 1, a check follows each run: the run count is 1 after the first
        // forced run and 2 after the second.
        startJob("trepl-check", "trepl_check", "consistencyCheckEnabled", true, "consistencyCheckFrequency", 1);
        ConsistencyCheck check = job("trepl-check").getConsistencyCheck();
        forcedRun("trepl-check");
        until(60, () -> check.getRunCount() == 1 && !check.isRunning());
        assertTrue(check.getLastRunResult().areSourceAndTargetConsistent());
        assertEquals(2, check.getLastRunResult().getSourceRecordCount());

        // The document is deleted only in the index while row 2 stays in the table, so the next
        // check reports "2" as missing.
        oss.delete(new DeleteRequest("trepl_check", "2"), RequestOptions.DEFAULT);
        forcedRun("trepl-check");
        until(60, () -> check.getRunCount() == 2);
        assertFalse(check.getLastRunResult().areSourceAndTargetConsistent());
        assertEquals(List.of("2"), check.getLastRunResult().getMissingRecordIds());
    }

    @Test
    void runsAndTailSyncsOfJobsWithLoggingOnLeaveOneDocumentEach() throws Exception {
        String jobLog = ReplicationJobsLogServiceImpl.INDEX_ALIAS_NAME;
        // A job without logging is run as well, so the test can show that it leaves no log
        // documents.
        table("trepl_unlogged", 1, "a", minutesAgo(60));
        startJob("trepl-unlogged", "trepl_unlogged");
        forcedRun("trepl-unlogged");
        table("trepl_logged", 1, "a", minutesAgo(2 * 24 * 60), 2, "b", minutesAgo(60));
        startJob("trepl-logged", "trepl_logged", "loggingEnabled", true, "tailSyncEnabled", true,
                "tailSyncCronPattern", NEVER, "tailSyncTimeRangeInMinutes", 30);
        forcedRun("trepl-logged");
        sql("INSERT INTO trepl_logged VALUES (3, 'c', 3, ?)", minutesAgo(2));
        // The first run replicated rows 1 and 2, and this run only row 3, so the sorted counts are
        // [1, 2].
        forcedRun("trepl-logged");
        until(60, () -> logged(jobLog, ReplicationJobLogData.class, "trepl-logged", "replicatedRecordCount").size() == 2);
        assertEquals(List.of(1, 2), logged(jobLog, ReplicationJobLogData.class, "trepl-logged", "replicatedRecordCount"));
        assertEquals(List.of(), logged(jobLog, ReplicationJobLogData.class, "trepl-unlogged", "replicatedRecordCount"));

        // The tail sync covers the last 30 minutes. Of the three rows only row 3 (2 minutes old)
        // lies inside that window, so the log records 1 synced row.
        plugin.sendManualStartOfTailsyncAction("trepl-logged", null);
        String tailsyncLog = TailsyncLogServiceImpl.INDEX_ALIAS_NAME;
        until(60, () -> logged(tailsyncLog, TailsyncLogData.class, "trepl-logged", "syncedRecordCount").size() == 1);
        assertEquals(List.of(1), logged(tailsyncLog, TailsyncLogData.class, "trepl-logged", "syncedRecordCount"));
    }

    @Test
    void startsRunsAndStopsRefuseOrRecordWhatCannotBeDone() throws Exception {
        // An id no job has is refused with ReplicationJobNotFoundException.
        assertThrows(ReplicationJobNotFoundException.class, () -> manager.startReplicationJob("trepl-unknown"));

        table("trepl_faults", 1, "a", minutesAgo(60));
        // No configuration provides "trepl-missing", yet the job is still started; starting it
        // again is refused.
        startJob("trepl-nosource", "trepl_faults", "dataSourceName", "trepl-missing");
        assertThrows(ReplicationJobAlreadyStartedException.class, () -> manager.startReplicationJob("trepl-nosource"));
        // The forced run does not throw; the missing data source is recorded in the stats instead.
        manager.forcedStartOfReplicationJob("trepl-nosource");
        ReplicationJobStats stats = job("trepl-nosource").getStats();
        assertInstanceOf(DataSourceNotFoundException.class, stats.getLastOccurredException());
        assertFalse(stats.isRunning());

        // A disabled job is created, and a forced start must throw with the
        // REPLICATION_JOB_DISABLED code.
        startJob("trepl-disabled", "trepl_faults", "replicationEnabled", false);
        ReplicationJobException disabled = assertThrows(ReplicationJobException.class, () -> manager.forcedStartOfReplicationJob("trepl-disabled"));
        assertTrue(disabled.isErrorCode(CoreErrorCode.REPLICATION_JOB_DISABLED));

        // A deleted job is stopped on this server and no longer given to any.
        removeJobs();
        // The jobs are already removed, so the list is cleared to keep the after-each teardown
        // from deleting them a second time.
        jobs.clear();
        assertTrue(module.waitUntilReplicationJobsAreStopped(Set.of("trepl-nosource", "trepl-disabled")));
        // No test job is left in the manager.
        assertTrue(manager.getJobs().stream().noneMatch(job -> job.getId().startsWith("trepl-")));
    }

    /** Creates the job as a replicator instance (settings persisted) and waits until the plugin had it started here. */
    private void startJob(String id, String table, Object... settings) throws Exception {
        // The job is created as an instance of the replicator module, with the job id as instance
        // id and the type "none".
        ModuleConfigurationBuilder builder = ModuleConfigurationBuilder.newInstance().withModuleId(ReplicationModule.MODULE_ID)
                .withInstanceId(id).withInstanceType("none");
        // The defaults come first and the test's pairs afterwards, so a test's value for the same
        // name is the later addSetting call.
        Object[] defaults = { "dataSourceName", "trepl", "table", table, "lastUpdateColumn", "last_update", "idColumns", "id",
                "index", table, "replicationStartDate", "2020-01-01", "replicationDelay", 3600 };
        for (Object[] pairs : new Object[][] { defaults, settings }) {
            for (int i = 0; i < pairs.length; i += 2) {
                Object value = pairs[i + 1];
                // The setting type follows the Java type: Number gives "number", Boolean
                // "boolean", Map "object", and anything else such as a String gives "text".
                builder.addSetting((String) pairs[i], value, value instanceof Number ? "number"
                        : value instanceof Boolean ? "boolean" : value instanceof Map ? "object" : "text");
            }
        }
        ModuleConfiguration configuration = builder.build();
        ModuleInstance instance = module.createModuleInstance(id, "none", configuration);
        // The instance gets the configuration that manageConfigurationPersistence returns.
        instance.setConfiguration(TestProgram.service(ModuleManager.class).manageConfigurationPersistence(instance, configuration));
        jobs.add(instance);
        module.moduleInstanceCreated(instance);
        // Returns only after the module reports the job running; the test fails otherwise.
        assertTrue(module.waitUntilReplicationJobsAreRunning(Set.of(id)));
    }

    private static Map<?, ?> pluginStats(String id) throws Exception {
        Map<?, ?> stats = null;
        for (ReplicationJobsWithRuntimeStatsFromServerDTO server : plugin.getReplicationJobsWithRuntimeStatsFromAllServers().getServers()) {
            // getOrDefault keeps the previous value when a server does not list the job, so the
            // last server that lists it wins. If none lists it, the value stays null and the
            // assertion fails.
            stats = (Map<?, ?>) server.getReplicationJobsStats().getOrDefault(id, stats);
        }
        assertNotNull(stats);
        return stats;
    }

    private static ReplicationJob job(String id) {
        // Throws NoSuchElementException when the manager has no job with this id.
        return manager.getJobs().stream().filter(job -> job.getId().equals(id)).findFirst().orElseThrow();
    }

    /** Forces a run through the plugin and waits until it is done. */
    private static void forcedRun(String id) throws Exception {
        // The same stats object is read again while waiting. The start date may be null before the
        // first run, and Objects.equals handles that case.
        ReplicationJobStats stats = job(id).getStats();
        Date lastRunStart = stats.getLastRunStartDate();
        plugin.sendForcedStartOfReplicationJobAction(id, null);
        // The run is done once a new start date shows that it began and it is no longer running.
        until(60, () -> !Objects.equals(lastRunStart, stats.getLastRunStartDate()) && !stats.isRunning());
        // A run that failed would leave its exception here.
        assertNull(stats.getLastOccurredException());
    }

    /** Creates the table with rows of id, name and last update (the amount is the id plus a half). */
    private static void table(String table, Object... rows) throws Exception {
        // The rows come as flat triples of id, name and last update; each id must be an Integer,
        // because it is cast to compute the amount.
        sql("DROP TABLE IF EXISTS " + table);
        sql("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY, name VARCHAR(50), amount NUMERIC(10, 2), last_update TIMESTAMP)");
        for (int i = 0; i < rows.length; i += 3) {
            // For example, the triple (1, "a", t) is inserted as (1, 'a', 1.5, t).
            sql("INSERT INTO " + table + " VALUES (?, ?, ?, ?)", rows[i], rows[i + 1], (Integer) rows[i] + 0.5, rows[i + 2]);
        }
    }

    private static void sql(String statement, Object... parameters) throws Exception {
        // Each statement opens its own connection, and try-with-resources closes it.
        try (Connection connection = DriverManager.getConnection(URL, "bpc", "bpc");
                PreparedStatement preparedStatement = connection.prepareStatement(statement)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameter indexes start at 1.
                preparedStatement.setObject(i + 1, parameters[i]);
            }
            preparedStatement.execute();
        }
    }

    private static Timestamp minutesAgo(long minutes) {
        return new Timestamp(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes));
    }

    private static Timestamp wallClock(Instant instant, String zone) {
        // The local date-time in the zone is turned into a Timestamp by Timestamp.valueOf in the
        // JVM's default zone, so its fields show that zone's clock.
        return Timestamp.valueOf(LocalDateTime.ofInstant(instant, ZoneId.of(zone)));
    }

    private static Set<String> ids(String index) throws Exception {
        // Returns an empty set until the first run has created the index, so until can poll from
        // the start.
        if (!oss.existsIndex(index)) {
            return Set.of();
        }
        // The refresh makes recent writes visible to the search below.
        oss.refreshIndices(index);
        Set<String> ids = new TreeSet<>();
        // A search without a size returns at most OpenSearch's default of 10 hits, which covers
        // the few rows these tests use.
        for (SearchHit hit : oss.search(new SearchRequest(index), RequestOptions.DEFAULT).getHits()) {
            ids.add(hit.getId());
        }
        return ids;
    }

    /** The field of the job's documents in the log index, sorted; each document holds just the fields of the log data class. */
    private static List<Object> logged(String index, Class<?> logData, String id, String field) throws Exception {
        oss.refreshIndices(index);
        // Every log document must hold exactly the declared fields of the log data class,
        // including private ones.
        Set<String> fields = Arrays.stream(logData.getDeclaredFields()).map(Field::getName).collect(Collectors.toSet());
        List<Object> values = new ArrayList<>();
        SearchSourceBuilder query = new SearchSourceBuilder().query(QueryBuilders.termQuery("replicationJobId", id));
        for (SearchHit hit : oss.search(new SearchRequest(index).source(query), RequestOptions.DEFAULT).getHits()) {
            assertEquals(fields, hit.getSourceAsMap().keySet());
            values.add(hit.getSourceAsMap().get(field));
        }
        // Sorting in natural order makes the comparison independent of hit order.
        values.sort(null);
        return values;
    }

    private static Map<String, Object> doc(String index, String id) throws Exception {
        // Returns the stored document source as a map.
        return oss.get(new GetRequest(index, id), RequestOptions.DEFAULT).getSourceAsMap();
    }
}
