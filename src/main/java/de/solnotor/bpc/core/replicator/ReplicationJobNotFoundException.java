package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when there is no replication job with the requested ID.
 */
public class ReplicationJobNotFoundException extends ReplicationJobException {
    /**
     * The id goes into the details under the key named by the message placeholder.
     */
    public ReplicationJobNotFoundException(String replicationJobId) {
        super(CoreErrorCode.REPLICATION_JOB_NOT_FOUND, "Replication job '${replicationJobId}' not found.",
                MapUtil.mapOf("replicationJobId", replicationJobId));
    }
}
