package de.solnotor.bpc.core.replicator.logger;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.JsonUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;
import org.osgi.framework.BundleContext;

/**
 * Keeps the log data of each replication job run as one document in the managed index
 * {@value #INDEX_ALIAS_NAME} (created when missing).
 */
public class ReplicationJobsLogServiceImpl implements ReplicationJobsLogService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationJobsLogServiceImpl.class);

    public static final String INDEX_ALIAS_NAME = "bpc-replicationjob-log";

    private final BundleContext bundleContext;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    public ReplicationJobsLogServiceImpl(BundleContext bundleContext) {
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
    public void log(ReplicationJobLogData replicationJobLogData) {
        LOGGER.debug("log replicationJobId={}", replicationJobLogData.getReplicationJobId());
        indexDocument(openSearchServiceTracker, INDEX_ALIAS_NAME, replicationJobLogData);
    }

    /**
     * Writes the public fields of the data (its getters) as one new document into the managed
     * index of the alias, created first when missing.
     *
     * @throws IllegalStateException if the document could not be written
     */
    public static void indexDocument(BpcServicesTracker<OpenSearchService> openSearchServiceTracker, String alias, Object data) {
        try {
            OpenSearchService oss = openSearchServiceTracker.getService();
            oss.getIndexState(alias).prepareUsing(openSearchService -> openSearchService.getManagedIndicesHandler().createManagedIndex(alias));
            oss.index(new IndexRequest(alias).source(JsonUtil.convertPojoToJsonString(data), XContentType.JSON), RequestOptions.DEFAULT);
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to write the log document into '" + alias + "'.", ex);
        }
    }
}
