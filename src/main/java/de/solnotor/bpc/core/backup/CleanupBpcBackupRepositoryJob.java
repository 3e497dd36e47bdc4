/*
 * Runs as a Quartz job. It reads the repository name from the merged job data, gets the
 * OpenSearchService through a tracker from this bundle's context, and lets a Snapshotter clean up
 * that repository.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.service.OpenSearchService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Quartz job that cleans up the backup repository named in the job data "backupRepository":
 * OpenSearch removes the repository data no snapshot refers to any more.
 */
public class CleanupBpcBackupRepositoryJob implements Job {

    private static final Logger LOGGER = LogManager.getLogger(CleanupBpcBackupRepositoryJob.class);

    @Override
    public void execute(JobExecutionContext context) {
        // The merged map joins the trigger's data with the job's, with the trigger's values taking
        // precedence; a missing key is passed on as null.
        String backupRepository = context.getMergedJobDataMap().getString("backupRepository");
        LOGGER.info("execute backupRepository={}", backupRepository);

        BundleContext bundleContext = FrameworkUtil.getBundle(CleanupBpcBackupRepositoryJob.class).getBundleContext();
        // The try-with-resources closes the tracker once the cleanup finishes or fails.
        try (BpcServicesTracker<OpenSearchService> openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class)) {
            new Snapshotter(openSearchServiceTracker.getService()).cleanupBackupRepository(backupRepository);
        } catch (Exception ex) {
            // Every failure is logged and none is thrown, so Quartz sees each run as finished
            // normally.
            LOGGER.error("Failed to clean up the backup repository '{}'.", backupRepository, ex);
        }
    }
}
