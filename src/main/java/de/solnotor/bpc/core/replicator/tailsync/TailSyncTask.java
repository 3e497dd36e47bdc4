/*
 * Replicates again, into the live target index, the records of a window that ends now and reaches
 * back the tail sync's time range. The OpenSearch service, the connection and the percolators come
 * from the callback. The PercolatorsProcessor collects the ids the copy writes and is processed
 * only after the copy succeeds, before the callback learns that the run finished. The TailSync
 * running flag and the log data are settled in the finally block, whatever the outcome.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.DbRecordsToIndexCopier;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobCallback;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogData;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * The Quartz job of a tail sync ({@link TailSync}); its job data holds the "replicationJob", the
 * "callback" and, when started by hand, "isManualStart". It writes the records of the tail sync's
 * time range into the target index once the regular run has prepared that index, collects the
 * written ids for the percolators and reports the run to the callback.
 */
@DisallowConcurrentExecution
public class TailSyncTask implements Job {

    private static final Logger LOGGER = LogManager.getLogger(TailSyncTask.class);

    @Override
    public void execute(JobExecutionContext context) {
        JobDataMap jobDataMap = context.getMergedJobDataMap();
        ReplicationJob replicationJob = (ReplicationJob) jobDataMap.get("replicationJob");
        ReplicationJobCallback callback = (ReplicationJobCallback) jobDataMap.get("callback");
        // A missing key counts as a scheduled start.
        boolean manualStart = jobDataMap.containsKey("isManualStart") && jobDataMap.getBoolean("isManualStart");
        TailSync tailSync = replicationJob.getTailSync();
        String jobId = replicationJob.getId();
        // Skipped runs return before the log data exists, so they are never logged.
        if (!replicationJob.isEnabled() || tailSync.isRunning()) {
            LOGGER.info("{}: Skipping the tail sync, the job is disabled or a tail sync is running.", jobId);
            return;
        }

        long now = System.currentTimeMillis();
        // For example, a range of 60 minutes with now at 10,000,000 ms gives fromDate 6,400,000 ms
        // and toDate 10,000,000 ms.
        Timestamp fromDate = new Timestamp(now - TimeUnit.MINUTES.toMillis(tailSync.getTimeRangeInMinutes()));
        Timestamp toDate = new Timestamp(now);
        TailsyncLogData logData = new TailsyncLogData(jobId, manualStart, fromDate, toDate);
        int count = 0;
        Exception error = null;
        tailSync.started();
        try {
            OpenSearchService oss = callback.getOpenSearchService();
            String index = replicationJob.getTarget().getIndex();
            if (!oss.getIndexState(index).isValid()) {
                LOGGER.info("{}: Skipping the tail sync, the target index '{}' is not prepared yet.", jobId, index);
                // Returning here still runs the finally block, which logs the run with 0 records
                // and no error.
                return;
            }
            PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, index, callback.getAllValidPercolatorsFromIndex(oss, index));
            try (Connection connection = callback.getDatabaseConnection(replicationJob)) {
                count = DbRecordsToIndexCopier.copy(replicationJob, connection, oss, index, fromDate, toDate, percolatorsProcessor);
            }
            LOGGER.info("{}: Tail sync of {} records from {} to {} done.", jobId, count, fromDate, toDate);
            // Reached only after a successful copy, so a failed copy neither processes the
            // percolators nor calls onFinished.
            percolatorsProcessor.process();
            callback.onFinished("tailsync", replicationJob, percolatorsProcessor);
        } catch (Exception ex) {
            error = ex;
            LOGGER.error("{}: The tail sync failed.", jobId, ex);
        } finally {
            tailSync.stopped();
            // count stays 0 when the copy failed before returning.
            logData.finished(count, error);
            if (replicationJob.getSettings().isLoggingEnabled()) {
                callback.logTailsyncData(logData);
            }
        }
    }
}
