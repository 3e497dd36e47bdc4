package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Remembers whether an index (or alias) has been prepared for use, so the existence check and the
 * creation run once until {@link #reset()} is called.
 */
public class BpcIndexState {

    private static final Logger LOGGER = LogManager.getLogger(BpcIndexState.class);

    private final OpenSearchService oss;
    private final String indexName;
    /**
     * Guarded by this object's monitor, since every method that touches it is synchronized.
     */
    private boolean prepared;

    public BpcIndexState(OpenSearchService oss, String indexName) {
        this.oss = oss;
        this.indexName = indexName;
    }

    /**
     * Creates the index through the callable if it does not exist. The creation runs under the
     * index lock, so only one server creates it; if the lock is held elsewhere the state stays
     * unprepared and the next call checks again.
     */
    public synchronized void prepareUsing(BpcIndexCreateCallable callable)
            throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
        // Once prepared, no request goes to OpenSearch until reset is called.
        if (this.prepared) {
            return;
        }
        // A cheap check comes first, so the lock is taken only when the index is missing.
        if (!this.oss.existsIndex(this.indexName)) {
            if (!this.oss.acquireLock(this.indexName)) {
                LOGGER.info("The index '{}' is being created by another process.", this.indexName);
                return;
            }
            try {
                // Checked again under the lock, because another server may have created the index
                // between the first check and acquiring the lock.
                if (!this.oss.existsIndex(this.indexName)) {
                    String createdIndexName = callable.createIndex(this.oss);
                    LOGGER.info("Created index '{}' for '{}'", createdIndexName, this.indexName);
                }
            } finally {
                // Released even when the creation throws, so other servers are not blocked;
                // prepared then stays false.
                this.oss.releaseLock(this.indexName);
            }
        }
        // Also reached when the index existed already; a failed creation throws before this line.
        this.prepared = true;
    }

    /**
     * The next {@link #prepareUsing(BpcIndexCreateCallable)} checks the index again.
     */
    public synchronized void reset() {
        this.prepared = false;
    }

    /**
     * @return whether the index has been prepared and not reset since, e.g. by its deletion
     */
    public synchronized boolean isValid() {
        return this.prepared;
    }
}
