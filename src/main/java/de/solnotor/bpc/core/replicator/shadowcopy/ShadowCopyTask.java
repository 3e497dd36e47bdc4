/*
 * Rebuilds the target index of a replication job beside the live one. All records from the job's
 * replication start date up to now are copied into a newly created index, which then takes over
 * the alias, and the old indices are deleted, so searches keep reading the old data until the
 * switch. The ShadowCopy running flag is set for the whole run and cleared in the finally block.
 * The local shadowIndex names an index that exists but has no alias yet, so the clean-up at the
 * end deletes only such an unfinished index.
 */
package de.solnotor.bpc.core.replicator.shadowcopy;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.DbRecordsToIndexCopier;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationTarget;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * The Quartz job of a shadow copy ({@link ShadowCopy}); its job data holds the "replicationJob".
 * It waits for a regular run in progress, copies all records from the job's start date into a
 * new index with the target's creation settings and mappings, gives it the meta data of the
 * current index, moves the alias to it and deletes the indices that had the alias.
 */
@DisallowConcurrentExecution
public class ShadowCopyTask implements Job {

    private static final Logger LOGGER = LogManager.getLogger(ShadowCopyTask.class);

    @Override
    public void execute(JobExecutionContext context) {
        ReplicationJob replicationJob = (ReplicationJob) context.getMergedJobDataMap().get("replicationJob");
        ShadowCopy shadowCopy = replicationJob.getShadowCopy();
        // A copy already marked as running makes this run return before started() is called, so
        // the running copy's flag is left untouched.
        if (!replicationJob.isEnabled() || shadowCopy.isRunning()) {
            return;
        }

        String jobId = replicationJob.getId();
        ReplicationTarget target = replicationJob.getTarget();
        BundleContext bundleContext = FrameworkUtil.getBundle(ShadowCopyTask.class).getBundleContext();
        // Stays null until the index is created and is set back to null once the alias has moved,
        // so the finally block deletes only an index that never went live.
        String shadowIndex = null;
        shadowCopy.started();
        try (BpcServicesTracker<OpenSearchService> openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
                BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class)) {
            // A run that started before the copy was marked as running finishes first.
            while (replicationJob.getStats().isRunning()) {
                Thread.sleep(1000);
            }

            OpenSearchService oss = openSearchServiceTracker.getService();
            String alias = target.getIndex();
            // This early return still passes through the finally block with shadowIndex null, so
            // nothing is deleted and the running flag is cleared.
            if (!oss.existsIndex(alias)) {
                LOGGER.info("{}: No shadow copy, the target index '{}' does not exist yet.", jobId, alias);
                return;
            }
            // Read before the alias moves, since afterwards the alias would resolve to the shadow
            // index; these are the indices deleted at the end.
            Set<String> currentIndices = oss.getIndexNamesWithAlias(alias);
            Map<String, Object> metaData = oss.getMetaDataValues(alias);

            long copyStartTime = System.currentTimeMillis();
            shadowIndex = oss.createIndex(oss.newIndexNameForAlias(alias), null,
                    target.hasIndexCreationSettings() ? target.getIndexCreationSettings() : oss.getDefaultIndexCreationSettings(),
                    target.hasIndexMappings() ? target.getIndexMappings() : null);
            // An empty name counts as failure, and the clean-up also ignores empty names, so no
            // deletion is tried.
            if (shadowIndex.isEmpty()) {
                throw new IllegalStateException("The shadow index for '" + alias + "' could not be created.");
            }

            int count;
            try (Connection connection = databaseManagerTracker.getService().getDataSource(replicationJob.getSource().getDataSourceName()).getConnection()) {
                count = DbRecordsToIndexCopier.copy(replicationJob, connection, oss, shadowIndex,
                        new Timestamp(replicationJob.getSettings().getReplicationStartDateAsDate().getTime()),
                        new Timestamp(System.currentTimeMillis()), null);
            }
            if (!metaData.isEmpty()) {
                oss.setMetaDataValues(shadowIndex, metaData);
            }
            // Refreshed before the alias moves, so the copied documents are searchable as soon as
            // readers are switched.
            oss.refreshIndices(shadowIndex);
            // The alias moves before any old index is deleted, so it keeps pointing at an existing
            // index throughout.
            oss.moveAlias(alias, shadowIndex);
            for (String currentIndex : currentIndices) {
                oss.deleteIndex(currentIndex);
            }
            shadowIndex = null;
            LOGGER.info("{}: Shadow copy of {} records into the index with the alias '{}' done in {} ms.", jobId, count, alias,
                    System.currentTimeMillis() - copyStartTime);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, for example after an interrupt while waiting for the
            // regular run; the finally block still removes a shadow index that was created.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            LOGGER.error("{}: The shadow copy failed.", jobId, ex);
        } finally {
            removeUnfinishedShadowIndex(bundleContext, jobId, shadowIndex);
            shadowCopy.stopped();
        }
    }

    /**
     * Opens its own tracker because the main try block's tracker is already closed when the
     * finally block runs; a failed deletion is only logged, so stopped() still follows.
     */
    private static void removeUnfinishedShadowIndex(BundleContext bundleContext, String jobId, String shadowIndex) {
        if (shadowIndex == null || shadowIndex.isEmpty()) {
            return;
        }
        try (BpcServicesTracker<OpenSearchService> openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class)) {
            openSearchServiceTracker.getService().deleteIndex(shadowIndex);
        } catch (Exception ex) {
            LOGGER.error("{}: Failed to delete the unfinished shadow index '{}'.", jobId, shadowIndex, ex);
        }
    }
}
