package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when a replication job is to be started that is started already.
 */
public class ReplicationJobAlreadyStartedException extends ReplicationJobException {
    /**
     * The id goes into the details under "replicationJobId", the key named by the placeholder in
     * the message.
     */
    public ReplicationJobAlreadyStartedException(String replicationJobId) {
        super(CoreErrorCode.REPLICATION_JOB_ALREADY_STARTED, "Replication job '${replicationJobId}' is started already.",
                MapUtil.mapOf("replicationJobId", replicationJobId));
    }
}
