/*
 * Copies rows from a database table into an OpenSearch index, one time window per run, ordered by
 * a last-update column. Each run passes a set of guards and makes sure the target index exists. It
 * then fixes the lower bound, queries rows where the column is greater than that bound and at most
 * an upper bound, and converts each row to JSON. Rows are sent in bulk requests of blockSize
 * documents. The lower bound moves forward only after a bulk succeeds, or through the empty-window
 * rules. lastUpdateTimestamp, lastUpdateTimestampOnRestart and the forced-reset flag are shared
 * between run and resetLastUpdateTimestampOnRestart. The restart bound is also saved in the index
 * so a fresh instance can resume.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.DatabaseProduct.Identifier;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheck;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobLogData;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopy;
import de.solnotor.bpc.core.replicator.tailsync.TailSync;
import de.solnotor.bpc.core.resource.ConfigurationEndpoint;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkItemResponse;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * One replication job per module instance id. Equality and hashCode use only the id, so two
 * instances built from different configurations but the same id are equal.
 */
public class ReplicationJob implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationJob.class);

    /**
     * Read on every check by isEndlessLoopCheckEnabled. When the property is absent the value is
     * "enabled", so the check is on by default.
     */
    private static final String REPLICATION_ENDLESS_LOOP_CHECK_SYSTEM_PROPERTY_NAME = "bpc.replication.endlessLoopCheck";

    /**
     * Setting key read by the configuration-based constructor, with DEFAULT_REPLICATION_ENABLED
     * passed as the fallback to asBoolean.
     */
    public static final String REPLICATION_ENABLED_FIELD = "replicationEnabled";
    public static final boolean DEFAULT_REPLICATION_ENABLED = true;

    private final String id;
    private final String name;
    private final boolean enabled;
    private final ReplicationJobStats stats;
    private final ReplicationJobSettings settings;
    private final ReplicationSource source;
    private final ReplicationTarget target;
    /**
     * Exclusive lower bound of the next query window. It starts at the configured replication
     * start date. It moves forward after each successful bulk, and on an empty window by the
     * shifting rules at the end of run.
     */
    private Timestamp lastUpdateTimestamp;
    /**
     * Copy of the lower bound that is mirrored into the index by
     * LastUpdateTimestampOnRestartHandler. It is read back on a first run and saved again at the
     * end of a run whenever it differs from lastUpdateTimestamp.
     */
    private Timestamp lastUpdateTimestampOnRestart;
    /**
     * Set by resetLastUpdateTimestampOnRestart. A running loop stops after the current row when it
     * sees this flag. The next run clears it, deletes the stored restart value, returns to the
     * start date and resets the stats.
     */
    private boolean forcedLastUpdateTimestampOnRestartReset;
    /**
     * Last-update value of the most recent row read, set before that row is indexed, so it can run
     * ahead of lastUpdateTimestamp.
     */
    private Date lastDataRecordTimestamp;
    /**
     * Null until setCallback is called and cleared again by destroy. run and
     * resetLastUpdateTimestampOnRestart use it without a null check to get the OpenSearch service,
     * so it must be set before either is called.
     */
    private ReplicationJobCallback callback;
    private final OpenSearchIndexMappingUpdater indexMappingUpdater;

    private final ShadowCopy shadowCopy;
    private final TailSync tailSync;
    private final ConsistencyCheck consistencyCheck;

    public ReplicationJob(final String moduleInstanceId, final String moduleInstanceName, final boolean enabled,
            final ReplicationJobSettings settings, final ReplicationSource source,
            final ReplicationTarget target, final ShadowCopy shadowCopy,
            final TailSync tailSync, final ConsistencyCheck consistencyCheck) {

        this.id = moduleInstanceId;
        this.name = moduleInstanceName;
        this.enabled = enabled;
        this.stats = new ReplicationJobStats();
        this.settings = settings;
        this.source = source;
        this.target = target;
        this.callback = null;
        this.indexMappingUpdater = new OpenSearchIndexMappingUpdater(this.id, this.target);

        // The first window starts at the configured start date. On a first run this can be
        // replaced by the stored restart value or moved forward to the oldest matching record.
        this.lastUpdateTimestamp = new Timestamp(this.settings.getReplicationStartDateAsDate().getTime());
        this.lastUpdateTimestampOnRestart = null;
        this.forcedLastUpdateTimestampOnRestartReset = false;

        this.shadowCopy = shadowCopy;
        this.tailSync = tailSync;
        this.consistencyCheck = consistencyCheck;
    }

    /**
     * Builds every collaborator from the same module configuration. The display name comes from
     * ConfigurationEndpoint.
     */
    public ReplicationJob(final String moduleInstanceId, final ModuleConfiguration jobConfig) {
        this(moduleInstanceId,
                ConfigurationEndpoint.getModuleInstanceName(jobConfig),
                jobConfig.getSettingValue(REPLICATION_ENABLED_FIELD).asBoolean(DEFAULT_REPLICATION_ENABLED),
                new ReplicationJobSettings(jobConfig), new ReplicationSource(jobConfig), new ReplicationTarget(jobConfig),
                new ShadowCopy(jobConfig), new TailSync(jobConfig), new ConsistencyCheck(jobConfig));
    }

    /**
     * Drops only the callback. A run already in progress keeps going, but its closing onFinished
     * call and log persistence are skipped, because both check the callback for null.
     */
    public void destroy() {
        LOGGER.info("{}: destroy", id);
        this.callback = null;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public ReplicationJobStats getStats() {
        return this.stats;
    }

    public ReplicationJobSettings getSettings() {
        return this.settings;
    }

    public Timestamp getLastUpdateTimestamp() {
        return this.lastUpdateTimestamp;
    }

    public Timestamp getLastUpdateTimestampOnRestart() {
        return this.lastUpdateTimestampOnRestart;
    }

    /**
     * When no run is active, the stored restart value is deleted from the index at once. The flag
     * is set in both cases, so an active run breaks out of its row loop. The next run then repeats
     * the deletion and starts again from the configured start date with fresh stats.
     */
    public void resetLastUpdateTimestampOnRestart() throws ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("resetLastUpdateTimestampOnRestart");
        if (!this.stats.isRunning()) {
            // Needs the callback for the OpenSearch service. This throws if setCallback was never
            // called or destroy already cleared it.
            LastUpdateTimestampOnRestartHandler lastUpdateTimestampOnRestartHandler = new LastUpdateTimestampOnRestartHandler(this.id, this.callback.getOpenSearchService(), this.target.getIndex());
            lastUpdateTimestampOnRestartHandler.deleteFromIndex();
            this.lastUpdateTimestampOnRestart = null;
        }
        this.forcedLastUpdateTimestampOnRestartReset = true;
    }

    public ReplicationSource getSource() {
        return this.source;
    }

    public ReplicationTarget getTarget() {
        return this.target;
    }

    public Date getLastDataRecordTimestamp() {
        return this.lastDataRecordTimestamp;
    }

    public void setCallback(final ReplicationJobCallback callback) {
        this.callback = callback;
    }

    public ShadowCopy getShadowCopy() {
        return this.shadowCopy;
    }

    public TailSync getTailSync() {
        return this.tailSync;
    }

    public ConsistencyCheck getConsistencyCheck() {
        return this.consistencyCheck;
    }

    /**
     * Answers for the window the next run would query. Before any lower bound exists the answer is
     * false.
     */
    public boolean isReplicatingLatestRecords() {
        if (this.lastUpdateTimestamp == null) {
            return false;
        }
        final Timestamp currentUpperDateLimit = this.computeUpperDateLimit(this.lastUpdateTimestamp);
        return this.isReplicatingLatestRecords(currentUpperDateLimit);
    }

    /**
     * The upper bound is the lower bound plus blockDayRange days. With a range of 7 and a lower
     * bound at day 10 of a month, the upper bound is day 17.
     */
    private Timestamp computeUpperDateLimit(final Timestamp lastUpdateTimestamp) {
        return DateUtil.addDaysToTimestamp(this.settings.getBlockDayRange(), lastUpdateTimestamp);
    }

    /**
     * A window counts as "latest" once its upper bound reaches the start time of the current or
     * last run, meaning it would extend to the present. Example: last run started on day 15 and
     * the upper bound is day 17, so this returns true. With jobCount 0 no run start is known, so
     * it returns false.
     */
    private boolean isReplicatingLatestRecords(final Timestamp currentUpperDateLimit) {
        if (this.stats.getJobCount() == 0) {
            return false;
        }
        return currentUpperDateLimit.getTime() >= this.stats.getLastRunStartDate().getTime();
    }

    /**
     * The lookup joins come from the callback, so the callback must be set.
     */
    public DbResultSetToJsonConverter createDbResultSetToJsonConverter(final Identifier dbIdentifier, final OpenSearchService oss) {
        final LookupJoins lookupJoins = this.callback.getLookupJoins(this);
        return ReplicationJob.createDbResultSetToJsonConverter(dbIdentifier, oss, this.settings, this.target, lookupJoins);
    }

    /**
     * The extra XML type processor is created only when an organization id is configured;
     * otherwise the converter receives null for it.
     */
    public static DbResultSetToJsonConverter createDbResultSetToJsonConverter(final Identifier dbIdentifier, final OpenSearchService oss,
            final ReplicationJobSettings replicationJobSettings, final ReplicationTarget replicationTarget,
            final LookupJoins lookupJoins) {
        final DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter = replicationTarget
                .getDbColumnNamesToOpenSearchFieldNamesConverter();
        VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor = null;
        if (replicationJobSettings.getVamOrganizationId() != null) {
            vamSpecificXmlTypeProcessor = new VamSpecificXmlTypeProcessor(oss, replicationTarget.getIndex(), dbColumnNamesToOpenSearchFieldNamesConverter);
        }
        return new DbResultSetToJsonConverter(dbIdentifier, oss, dbColumnNamesToOpenSearchFieldNamesConverter, lookupJoins, vamSpecificXmlTypeProcessor);
    }

    /**
     * Synchronized, so calls on one instance run one after another. Every failure is caught below
     * and stored in stats instead of being thrown to the scheduler.
     */
    @Override
    public synchronized void run() {

        // Guards run in this order, and each returns before stats.start, so a skipped run leaves
        // stats and timestamps untouched.
        if (!this.enabled) {
            LOGGER.debug("{}: Replication job is disabled", this.id);
            return;
        }

        if (this.shadowCopy != null && this.shadowCopy.isEnabled() && this.shadowCopy.isRunning()) {
            LOGGER.warn("{}: Replication job is suspended while a shadow copy task is running", this.id);
            return;
        }

        if (this.consistencyCheck != null && this.consistencyCheck.isEnabled() && this.consistencyCheck.isRunning()) {
            LOGGER.warn("{}: Replication job is suspended while a consistency check task is running", this.id);
            return;
        }

        // After a run fails with the endless-loop exception, every later run is skipped while the
        // check stays enabled and stats still report that exception as the last one.
        if (this.isEndlessLoopCheckEnabled() && this.stats.wasLastOccurredExceptionTheEndlessLoopDetectedException()) {
            LOGGER.warn("{}: Replication job is cancelled due to a detected endless loop.", this.id);
            return;
        }

        if (this.stats.isRunning()) {
            LOGGER.info("{}: Replication job is already running", this.id);
            return;
        }

        // From here on the finally block always calls stats.stop and builds log data, so the
        // running state is cleared even when a step below throws.
        this.stats.start();
        // Created after stats.start so the log entry describes this run.
        final ReplicationJobLogData logData = new ReplicationJobLogData(this);

        ResultSet rs = null;
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        // Counts only documents that OpenSearch reported as indexed. A value of zero at the end
        // selects the empty-window handling.
        int overallCounter = 0;

        try {
            LOGGER.info("{}: Started replication {} - {}", this.id, this.stats.getJobCount(), this.stats.getLastRunStartDate());

            LOGGER.info("{}: Block size: {}", this.id, this.settings.getBlockSize());
            LOGGER.info("{}: Sync files: {}", this.id, this.settings.isSyncFiles());
            LOGGER.info("{}: Unzip synced files: {}", this.id, this.settings.isUnzipSyncedFiles());
            LOGGER.info("{}: Restart replication where left off: {}", this.id, this.settings.isRestartReplicationWhereLeftOff());
            LOGGER.info("{}: Adjust upper date limit in seconds: {}", this.id, this.settings.getAdjustUpperDateLimitInSeconds());

            // Throws if the callback is missing. The generic Exception handler below then records
            // it.
            final OpenSearchService oss = this.callback.getOpenSearchService();

            final LastUpdateTimestampOnRestartHandler lastUpdateTimestampOnRestartHandler = new LastUpdateTimestampOnRestartHandler(this.id,
                    oss, this.target.getIndex());

            // The flag is cleared first, so the reset happens once. The index copy, the in-memory
            // restart value, the lower bound and the stats all go back to their initial state
            // before the index is prepared.
            if (this.forcedLastUpdateTimestampOnRestartReset) {
                this.forcedLastUpdateTimestampOnRestartReset = false;

                lastUpdateTimestampOnRestartHandler.deleteFromIndex();

                this.lastUpdateTimestampOnRestart = null;
                this.lastUpdateTimestamp = new Timestamp(this.settings.getReplicationStartDateAsDate().getTime());

                this.stats.reset();
            }

            // The callable is run by the index state when the index has to be created. Creating
            // the index also resets the mapping updater, both timestamps and the stats, so
            // replication into a new index starts from the configured start date.
            BpcIndexState indexState = oss.getIndexState(this.target.getIndex());
            indexState.prepareUsing(new BpcIndexCreateCallable() {
                @Override
                public String createIndex(final OpenSearchService oss)
                        throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {

                    String indexName = oss.createIndex(target.getIndex(),
                            target.hasIndexCreationSettings() ? target.getIndexCreationSettings() : oss.getDefaultIndexCreationSettings(),
                            target.hasIndexMappings() ? target.getIndexMappings() : null);

                    indexMappingUpdater.reset();

                    lastUpdateTimestampOnRestart = null;
                    lastUpdateTimestamp = new Timestamp(settings.getReplicationStartDateAsDate().getTime());

                    stats.reset();

                    return indexName;
                }
            });

            // The stored restart value is ignored when it lies before the current lower bound.
            // That way a start date later than the saved position still wins.
            if (this.stats.isFirstRun()) {
                this.lastUpdateTimestampOnRestart = lastUpdateTimestampOnRestartHandler.readFromIndex();
                if (this.lastUpdateTimestampOnRestart != null && this.lastUpdateTimestampOnRestart.before(this.lastUpdateTimestamp)) {
                    this.lastUpdateTimestampOnRestart = null;
                }
            }

            // Passes 60 to waitForOpenSearch for the target index. If the index is not usable, the
            // index state is reset and the run fails, so stats stay on first run and the next run
            // tries again.
            if (this.stats.isFirstRun()) {
                final long waitStartTime = System.currentTimeMillis();
                try {
                    if (!oss.waitForOpenSearch(60, this.target.getIndex())) {
                        indexState.reset();
                        throw new Exception("Replication job '" + this.id + "' failed. The target index '"
                                + this.target.getIndex() + "' is not in an useable state.");
                    }
                } finally {
                    LOGGER.info("{}: Waiting for OpenSearch index '{}' took {} ms", this.id, this.target.getIndex(),
                            (System.currentTimeMillis() - waitStartTime));
                }
            }

            connection = this.callback.getDatabaseConnection(this);
            // Auto-commit is switched off before any statement is prepared on this connection.
            connection.setAutoCommit(false);

            final Identifier dbIdentifier = DatabaseProduct.getIdentifier(connection);

            // Lower-bound detection happens once per job lifetime, or again after a stats reset.
            // Only the first run reaches it, because setFirstRun(false) is called only when
            // nothing above threw.
            if (this.stats.isFirstRun()) {
                LOGGER.info("{}: firstRun - detecting lower date limit", this.id);

                // The stored restart value is used only when the setting allows it and a value
                // survived the check above.
                if (this.settings.isRestartReplicationWhereLeftOff() && this.lastUpdateTimestampOnRestart != null) {
                    this.lastUpdateTimestamp = new Timestamp(this.lastUpdateTimestampOnRestart.getTime());
                    LOGGER.info("{}: Using the restart timestamp: {}", this.id, this.lastUpdateTimestamp);
                } else {
                    // Otherwise the bound moves forward to the oldest record after it, never
                    // backward. Example: start date is day 1 and the oldest matching row is on day
                    // 40, so the first window begins at day 40. A null result, from no row or a
                    // failed lookup, keeps the start date.
                    final Timestamp lowerLimitTimestamp = this.getLowerLimitTimestamp(connection, this.lastUpdateTimestamp);
                    if (lowerLimitTimestamp != null && lowerLimitTimestamp.after(this.lastUpdateTimestamp)) {
                        LOGGER.info("{}: Fittet start date to oldest record found in range. Old limit: {} new limit: {}",
                                this.id, this.lastUpdateTimestamp.toLocalDateTime(), lowerLimitTimestamp.toLocalDateTime());
                        this.lastUpdateTimestamp = lowerLimitTimestamp;
                    } else {
                        LOGGER.info("{}: No lower limit fitting needed", this.id);
                    }
                }
                this.stats.setFirstRun(false);
            }

            final Calendar lastUpdateColumnCalendar = this.source.getLastUpdateColumnTimeZoneCalendar();
            // Copied with nanoseconds so the bound bound to the query cannot be changed by later
            // updates to lastUpdateTimestamp.
            final Timestamp lowerDateLimit = DateUtil.cloneTimestampWithNanos(this.lastUpdateTimestamp);
            final Timestamp upperDateLimit = this.computeUpperDateLimit(this.lastUpdateTimestamp);
            final boolean replicatingLatestRecords = this.isReplicatingLatestRecords(upperDateLimit);
            // Upper bound for latest mode: now minus adjustUpperDateLimitInSeconds. With an
            // adjustment of 30, rows newer than 30 seconds before now are left for a later run.
            final Timestamp upperDateLimitToReplicateLatestRecords = new Timestamp(System.currentTimeMillis()
                    - TimeUnit.SECONDS.toMillis(this.settings.getAdjustUpperDateLimitInSeconds()));
            // In latest mode the second parameter is now minus the adjustment. In regular mode it
            // is the lower bound plus the day range. Both bounds are recorded in the log data.
            if (replicatingLatestRecords) {
                final String query = new DbQueryBuilder(dbIdentifier).withCommonTableExpressionQuery(this.source.getTable(), this.source.getCommonTableExpressionQuery())
                        .withQuery("SELECT * FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? ORDER BY $LASTUPDATE_COLUMN ASC")
                        .withPlaceHolders(MapUtil.mapOf(
                                "$TABLE", this.source.getTable(),
                                "$LASTUPDATE_COLUMN", this.source.getLastUpdateColumn()
                        )).build();

                // Forward-only, read-only cursor: rows are read once in ascending last-update
                // order.
                preparedStatement = connection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                LOGGER.info("{}: replicating latest records query with {} seconds adjustment in '{}' timezone - {} (from:{}, to: {})",
                        this.id, this.settings.getAdjustUpperDateLimitInSeconds(), this.source.getLastUpdateColumnTimeZoneId(), query,
                        lowerDateLimit.toLocalDateTime(), upperDateLimitToReplicateLatestRecords.toLocalDateTime());
                // When a column time zone is configured, the bounds are bound through that
                // calendar so they match the stored values.
                if (lastUpdateColumnCalendar != null) {
                    preparedStatement.setTimestamp(1, lowerDateLimit, lastUpdateColumnCalendar);
                    preparedStatement.setTimestamp(2, upperDateLimitToReplicateLatestRecords, lastUpdateColumnCalendar);
                } else {
                    preparedStatement.setTimestamp(1, lowerDateLimit);
                    preparedStatement.setTimestamp(2, upperDateLimitToReplicateLatestRecords);
                }

                logData.setQueryFromDate(lowerDateLimit);
                logData.setQueryToDate(upperDateLimitToReplicateLatestRecords);
            } else {
                final String query = new DbQueryBuilder(dbIdentifier).withCommonTableExpressionQuery(this.source.getTable(), this.source.getCommonTableExpressionQuery())
                        .withQuery("SELECT * FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? ORDER BY $LASTUPDATE_COLUMN ASC")
                        .withPlaceHolders(MapUtil.mapOf(
                                "$TABLE", this.source.getTable(),
                                "$LASTUPDATE_COLUMN", this.source.getLastUpdateColumn()
                        )).build();

                preparedStatement = connection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                LOGGER.info("{}: regular query - {} (from:{}, to: {})", this.id, query,
                        lowerDateLimit.toLocalDateTime(), upperDateLimit.toLocalDateTime());
                if (lastUpdateColumnCalendar != null) {
                    preparedStatement.setTimestamp(1, lowerDateLimit, lastUpdateColumnCalendar);
                    preparedStatement.setTimestamp(2, upperDateLimit, lastUpdateColumnCalendar);
                } else {
                    preparedStatement.setTimestamp(1, lowerDateLimit);
                    preparedStatement.setTimestamp(2, upperDateLimit);
                }

                logData.setQueryFromDate(lowerDateLimit);
                logData.setQueryToDate(upperDateLimit);
            }

            // Fetch size equals block size, so roughly one database fetch fills one bulk request.
            preparedStatement.setFetchSize(this.settings.getBlockSize());

            // A negative configured timeout leaves the driver's default in place. Zero is passed
            // on as is.
            if (this.source.getQueryTimeoutInSeconds() >= 0) {
                preparedStatement.setQueryTimeout(this.source.getQueryTimeoutInSeconds());
            }

            final long beforeQueryTimestamp = System.currentTimeMillis();
            rs = preparedStatement.executeQuery();
            LOGGER.info("{}: Query executed in {} ms", this.id, System.currentTimeMillis() - beforeQueryTimestamp);

            // Checked again after the query, which can be slow, so rows are not written into an
            // index that was deleted meanwhile.
            if (!indexState.isValid()) {
                throw new Exception("Replication job (" + this.id + ") cancelled due to deleted index.");
            }

            // The mapping updater gets the result set, with its column metadata, before any
            // document is built.
            this.indexMappingUpdater.using(oss, rs);

            final RestHighLevelClient osClient = oss.getClient();

            final Set<Percolator> percolatorsFromIndex = this.callback.getAllValidPercolatorsFromIndex(oss, this.target.getIndex());
            final PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, this.target.getIndex(), percolatorsFromIndex);
            final DbResultSetToJsonConverter dbResultSetToJsonConverter = this.createDbResultSetToJsonConverter(dbIdentifier, oss);

            // Read back only after at least one row has set it and its bulk succeeded. This
            // initial value is never written to lastUpdateTimestamp.
            Timestamp lastDate = new Timestamp(this.stats.getLastRunStartDate().getTime());
            BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
            boolean firstIteration = true;
            // Rows come in ascending last-update order, so once a bulk succeeds, every row up to
            // lastDate has been indexed.
            while (rs.next()) {
                //VAMSYNC--------
                if( !(settings.getVamOrganizationId() == null || ("0".equals(rs.getString("DELETED")) && settings.getVamOrganizationId().equals(rs.getString("ORGANIZATIONID")))) ){
                    // When an organization id is configured, only rows whose DELETED column is "0"
                    // and whose ORGANIZATIONID matches it are kept. Other rows are skipped before
                    // lastDate, the record id or any counter is touched.
                    continue; //dismiss
                }
                //VAMSYNC--------

                if (this.source.getLastUpdateColumnTimeZoneCalendar() != null) {
                    // Read with the same calendar used to bind the bounds, so the saved lower
                    // bound is in the same time zone as the query.
                    lastDate = rs.getTimestamp(this.source.getLastUpdateColumn(), this.source.getLastUpdateColumnTimeZoneCalendar());
                } else {
                    lastDate = rs.getTimestamp(this.source.getLastUpdateColumn());
                }
                this.lastDataRecordTimestamp = lastDate;

                // Built from the configured id columns and used as the document id. Replicating
                // the same row again overwrites its document instead of adding a duplicate.
                final String recordId = OpenSearchRecordID.create(rs, this.source.getIdColumns());

                // The endless-loop check runs only for the first kept row of a run.
                if (firstIteration) {
                    firstIteration = false;
                    if (this.isEndlessLoopCheckEnabled()) {
                        LOGGER.info("{}: endless loop check: recordId={}, recordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun={}",
                                this.id, recordId, this.stats.getRecordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun());
                        // The run is cancelled only when stats match this row's id and timestamp
                        // against the previous run's first record and that previous run ended
                        // without an exception. The same first row with the same timestamp means
                        // the lower bound did not move forward.
                        if (this.stats.replicatesTheSameRecordAgain(recordId, lastDate.toInstant())
                                && this.stats.getLastOccurredException() == null) {
                            LOGGER.error("{}: endless loop detected on record ID {}. I will now cancel this replication job run.",
                                    this.id, recordId);
                            throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_ENDLESS_LOOP_DETECTED,
                                    "Replication job with the ID '${replicationJobId}' has been cancelled due to a detected endless loop. "
                                            + "Otherwise it replicates the same database records over and over again. "
                                            + "The record ID where the endless loop was detected with was '${recordId}'. "
                                            + "Hint: If the database knows the time zone of the 'LastUpdate'-column, this does not need to be specified again in the replication job.",
                                    MapUtil.mapOf(
                                            "replicationJobId", this.id,
                                            "recordId", recordId
                                    ));
                        }
                    } else {
                        LOGGER.warn("{}: The endless loop check is disabled due the system property: {}",
                                this.id, REPLICATION_ENDLESS_LOOP_CHECK_SYSTEM_PROPERTY_NAME);
                    }
                }

                final XContentBuilder jdbcResultSetContentBuilder = dbResultSetToJsonConverter.resultToJsonObject(rs, this.settings.isSyncFiles(),
                        this.settings.isUnzipSyncedFiles(), this.source.getDateFieldColumnsTimeZoneCalendar(), this.source.getLastUpdateColumn(),
                        this.source.getLastUpdateColumnTimeZoneCalendar());

                // With file syncing on, each document goes through the index's attachments
                // pipeline.
                final IndexRequest indexRequest = new IndexRequest().index(this.target.getIndex()).id(recordId).source(jdbcResultSetContentBuilder);
                if (this.settings.isSyncFiles()) {
                    indexRequest.setPipeline(oss.getAttachmentsPipelineName(this.target.getIndex()));
                }

                bulkRequest.add(indexRequest);

                // A bulk is sent exactly when it reaches blockSize actions. With a block size of
                // 500, the 500th kept row triggers the send and a new empty request follows.
                if (bulkRequest.numberOfActions() == this.settings.getBlockSize()) {
                    LOGGER.debug("{}: Blocksize reached. Send data to OpenSearch.", this.id);

                    // Checked before every bulk, so a deleted index stops the run partway through.
                    if (!indexState.isValid()) {
                        throw new Exception("Replication job (" + this.id + ") cancelled due to deleted index.");
                    }

                    final BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                    LOGGER.debug("{}: OpenSearch call done", this.id);

                    // Successes are added before the failure check, so documents from a partly
                    // failed bulk still count. The exception then stops the run without moving
                    // lastUpdateTimestamp.
                    overallCounter += this.getNumberOfSuccessfullyIndexedDocuments(bulkResponse);

                    if (bulkResponse.hasFailures()) {
                        throw new Exception(bulkResponse.buildFailureMessage());
                    }

                    // Advanced only after OpenSearch accepted the whole bulk. After a failure the
                    // next run starts from the last fully indexed block.
                    this.lastUpdateTimestamp = lastDate;

                    // Database ids from each successful bulk are collected, and the percolators
                    // are run once after all bulks.
                    percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);

                    bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
                }

                // A user reset stops reading after the current row. The partial bulk below is
                // still sent before the run ends.
                if (this.forcedLastUpdateTimestampOnRestartReset) {
                    LOGGER.info("{}: Cancelling running replication job due to user request.", this.id);
                    break;
                }
            }

            // Sends the remaining rows that did not fill a whole block, with the same validity and
            // failure rules.
            if (bulkRequest.numberOfActions() > 0) {
                if (!indexState.isValid()) {
                    throw new Exception("Replication job (" + this.id + ") cancelled due to deleted index.");
                }

                final BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                LOGGER.debug("{}: OpenSearch call done", this.id);

                overallCounter += this.getNumberOfSuccessfullyIndexedDocuments(bulkResponse);

                if (bulkResponse.hasFailures()) {
                    throw new Exception(bulkResponse.buildFailureMessage());
                }

                this.lastUpdateTimestamp = lastDate;

                percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
            }

            LOGGER.info("{}: call percolator", this.id);
            percolatorsProcessor.process();

            // Zero indexed documents (no rows, or every row filtered out) would leave the lower
            // bound unchanged, so the bound is moved here to avoid querying the same empty window
            // forever.
            if (overallCounter == 0) {
                if (replicatingLatestRecords) {
                    // Latest mode: the next bound becomes now minus the adjustment minus 15
                    // minutes. With an adjustment of 30 seconds that is 15 minutes 30 seconds
                    // before now. If that lies before the current bound, the bound is kept so it
                    // never moves backward.
                    final Timestamp adjustedUpperDateLimit = new Timestamp(upperDateLimitToReplicateLatestRecords.getTime()
                            - TimeUnit.MINUTES.toMillis(15));
                    if (this.lastUpdateTimestamp != null && adjustedUpperDateLimit.getTime() < this.lastUpdateTimestamp.getTime()) {
                        LOGGER.debug("{}: No data found in latest records range. Do not shift next fetch date lower limit,"
                                        + " otherwise the replication will be stuck in an endless loop: {}",
                                this.id, this.lastUpdateTimestamp);
                    } else {
                        this.lastUpdateTimestamp = adjustedUpperDateLimit;
                        LOGGER.info("{}: No data found in latest records range. Shift next fetch date lower limit to adjusted current time (minus 15 minutes): {}",
                                this.id, this.lastUpdateTimestamp);
                    }
                } else {// No data in the regular range: move the lower limit to the next existing record or to the upper limit.
                    // Regular mode: skip to the next record after the window's upper bound, or to
                    // the upper bound itself when there is none. A failed lookup also returns
                    // null, so the bound still moves to the upper bound.
                    final Timestamp timestampOfNextRecord = this.getLowerLimitTimestamp(connection, upperDateLimit);
                    if (timestampOfNextRecord != null) {
                        this.lastUpdateTimestamp = DateUtil.cloneTimestampWithNanos(timestampOfNextRecord);
                        LOGGER.info("{}: No data found in regular range. Shift next fetch date lower limit close to the next existing db record {}",
                                this.id, this.lastUpdateTimestamp);
                    } else {
                        this.lastUpdateTimestamp = DateUtil.cloneTimestampWithNanos(upperDateLimit);
                        LOGGER.info("{}: No data found in regular range. Shift next fetch date lower limit to {}", this.id, this.lastUpdateTimestamp);
                    }
                }
            }

            LOGGER.info("{}: Stop replication number {} - {}", this.id, this.stats.getJobCount(), new Date());
            LOGGER.info("{}: Replicated {} records in {}ms", this.id, overallCounter, this.stats.runningTimeInMillis());

            // The restart value is saved to the index only when it differs from the new lower
            // bound. A separate copy is kept so later changes to lastUpdateTimestamp do not alter
            // the saved value.
            if (this.lastUpdateTimestamp != null && (this.lastUpdateTimestampOnRestart == null
                    || this.lastUpdateTimestampOnRestart.getTime() != this.lastUpdateTimestamp.getTime())) {
                this.lastUpdateTimestampOnRestart = DateUtil.cloneTimestampWithNanos(this.lastUpdateTimestamp);
                lastUpdateTimestampOnRestartHandler.saveToIndex(this.lastUpdateTimestampOnRestart);
            }

            // Skipped when destroy cleared the callback during the run.
            if (this.callback != null) {
                this.callback.onFinished("replication", this, percolatorsProcessor);
            }

            // Reached only on success. Clearing the last exception also lifts the endless-loop
            // guard at the start of run.
            this.stats.resetLastOccurredException();
        } catch (final ServiceNotFoundException ex) {
            // Each handler stores the exception in stats and logs it. None rethrows, so the
            // scheduler calling run never sees a failure.
            this.stats.keepAsLastOccurredException(ex);
            LOGGER.error(this.id + ": Failed to start the replication job. " + ex.getMessage(), ex);
        } catch (final SQLRecoverableException ex) {
            // Must come before the SQLException handler because it is a subclass of it.
            this.stats.keepAsLastOccurredException(ex);
            LOGGER.error(this.id + ": Could be that setting the pool properties like pool.testOnBorrow, ... "
                    + "can solve this error (Timeout, BPC-1893): " + ex.getMessage(), ex);
        } catch (final SQLException ex) {
            this.stats.keepAsLastOccurredException(ex);
            LOGGER.error(this.id + ": SQL error: " + ex.getLocalizedMessage(), ex);
        } catch (IOException | OpenSearchException ex) {
            this.stats.keepAsLastOccurredException(ex);
            LOGGER.error(this.id + ": OpenSearch error: " + ex.getLocalizedMessage(), ex);
        } catch (final Exception ex) {
            this.stats.keepAsLastOccurredException(ex);
            LOGGER.error(this.id + ": Unexpected Exception!", ex);
        } catch (final Throwable ex) {
            // Errors are recorded and swallowed too, so the finally block still closes resources
            // and stops the stats.
            this.stats.keepAsLastOccurredException(ex);
            LOGGER.error(this.id + ": Unexpected Throwable!", ex);
        } finally {

            // Statement, result set and connection are closed separately, so one failed close does
            // not keep the others open.
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (final SQLException ex) {
                    LOGGER.error(this.id + ": Closing prepared statement failed.", ex);
                }
            }

            if (rs != null) {
                try {
                    rs.close();
                } catch (final SQLException ex) {
                    LOGGER.error(this.id + ": Closing ResultSet failed.", ex);
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (final SQLException ex) {
                    LOGGER.error(this.id + ": Closing database connection failed.", ex);
                }
            }

            // Called on every path after stats.start, with the count of documents indexed so far.
            this.stats.stop(overallCounter);

            // Log data is filled from the stopped stats, so it includes this run's duration and
            // count.
            logData.setValues(this.stats);

            // A job that was destroyed before its run finishes has no callback left to log to.
            if (this.settings.isLoggingEnabled() && this.callback != null) {
                this.callback.persistReplicationJobLogData(logData);
            }
        }

    }

    /**
     * The value is lower-cased and matched against a fixed set. "Yes" or "TRUE" enable the check,
     * while "false", "off" or any other value disables it.
     */
    private boolean isEndlessLoopCheckEnabled() {
        final String replicationEndlessLoopCheckValue = System.getProperty(
                REPLICATION_ENDLESS_LOOP_CHECK_SYSTEM_PROPERTY_NAME, "enabled");
        return Set.of("enabled", "active", "true", "yes", "1")
                .contains(replicationEndlessLoopCheckValue.toLowerCase());
    }

    /**
     * Returns null when the lookup throws an SQLException. Callers treat null the same as "no
     * later record", so a failed lookup never fails the run.
     */
    private Timestamp getLowerLimitTimestamp(final Connection connection, final Timestamp startFromTimestamp) {
        try {
            return DbLowerLimitTimestampEvaluator.getLowerLimitTimestamp(connection, this.source.getQueryTimeoutInSeconds(),
                    this.source.getCommonTableExpressionQuery(), this.source.getTable(), this.source.getLastUpdateColumn(),
                    this.source.getLastUpdateColumnTimeZoneCalendar(), startFromTimestamp);
        } catch (final SQLException ex) {
            LOGGER.error("{}: Could not get lower limit timestamp from database.", this.id, ex);
            return null;
        }
    }

    /**
     * Counts items that did not fail. A null response counts as zero.
     */
    private int getNumberOfSuccessfullyIndexedDocuments(final BulkResponse bulkResponse) {
        int result = 0;
        if (bulkResponse != null) {
            for (final BulkItemResponse response : bulkResponse.getItems()) {
                if (!response.isFailed()) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Only the id is compared, matching hashCode, so jobs can be looked up in sets and maps by id.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReplicationJob)) {
            return false;
        }
        final ReplicationJob that = (ReplicationJob) o;
        return this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id);
    }

    /**
     * Leaves out name, stats and callback. The output shows configuration and the current lower
     * bound only.
     */
    @Override
    public String toString() {
        return "ReplicationJob{"
                + "id=" + this.id
                + ", enabled=" + this.enabled
                + ", settings=" + this.settings
                + ", source=" + this.source
                + ", target=" + this.target
                + ", lastUpdateTimestamp=" + this.lastUpdateTimestamp
                + ", shadowCopy=" + this.shadowCopy
                + ", tailSync=" + this.tailSync
                + ", consistencyCheck=" + this.consistencyCheck
                + '}';
    }

}
