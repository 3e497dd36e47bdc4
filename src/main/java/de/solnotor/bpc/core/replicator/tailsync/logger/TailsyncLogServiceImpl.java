/*
 * Stores the log data of each tail sync run through the indexing helper of the replication jobs
 * log service, reaching OpenSearch through a service tracker made once in the constructor.
 */
package de.solnotor.bpc.core.replicator.tailsync.logger;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogServiceImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Keeps the log data of each tail sync run as one document in the managed index
 * {@value #INDEX_ALIAS_NAME} (created when missing).
 */
public class TailsyncLogServiceImpl implements TailsyncLogService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(TailsyncLogServiceImpl.class);

    public static final String INDEX_ALIAS_NAME = "bpc-tailsync-log";

    private final BundleContext bundleContext;
    /**
     * Created with the service and kept for its whole lifetime; shutdownService hands this service
     * to BpcServicesTracker.stopAll.
     */
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    public TailsyncLogServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void log(TailsyncLogData tailsyncLogData) {
        LOGGER.debug("log replicationJobId={}", tailsyncLogData.getReplicationJobId());
        // Uses the same helper as the replication jobs log, with this class's alias; log returns
        // void, so the caller gets no indexing result.
        ReplicationJobsLogServiceImpl.indexDocument(openSearchServiceTracker, INDEX_ALIAS_NAME, tailsyncLogData);
    }
}
