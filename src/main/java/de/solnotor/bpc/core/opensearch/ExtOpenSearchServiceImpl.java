/*
 * Deletes an OpenSearch index on behalf of a user. The OpenSearchService is requested from a
 * service tracker at call time. A missing service or a missing index is turned into
 * OpenSearchRelatedException. Only a successful deletion is written to the user audit log. On
 * shutdown this instance is handed to BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ExtOpenSearchService;
import de.solnotor.bpc.api.service.OpenSearchService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * OpenSearch operations done on behalf of a user, written to the user audit log.
 */
public class ExtOpenSearchServiceImpl implements ExtOpenSearchService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(ExtOpenSearchServiceImpl.class);

    private final BundleContext bundleContext;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    public ExtOpenSearchServiceImpl(BundleContext bundleContext) {
        LOGGER.info("ExtOpenSearchServiceImpl bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
        // deleteIndex asks this tracker for the service on every call instead of keeping a
        // reference to it.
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

    /**
     * @throws OpenSearchRelatedException also if the OpenSearch service is missing or the index does not exist
     */
    @Override
    public void deleteIndex(String indexName, UserSession userSession) throws OpenSearchRelatedException {
        LOGGER.info("deleteIndex indexName={}", indexName);
        OpenSearchService oss;
        try {
            oss = openSearchServiceTracker.getService();
        } catch (ServiceNotFoundException ex) {
            throw new OpenSearchRelatedException(ex);
        }
        // The core implementation reports a missing index as false rather than throwing, so that
        // result is wrapped as OpenSearchIndexNotFoundException here. Other OpenSearch errors
        // propagate as that call throws them.
        if (!oss.deleteIndex(indexName)) {
            throw new OpenSearchRelatedException(new OpenSearchIndexNotFoundException(indexName));
        }
        // Reached only after the deletion succeeded; the index name is passed as the audited
        // object.
        UserAuditLog.info(userSession, "OpenSearchIndexDeleted", "OpenSearch index '" + indexName + "' deleted.", indexName, null);
    }
}
