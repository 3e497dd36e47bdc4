package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Thrown when a replication job cannot be started or has to be cancelled.
 */
public class ReplicationJobException extends SystemException {
    /**
     * For messages without ${...} placeholders. The other constructor carries the placeholder
     * values.
     */
    public ReplicationJobException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public ReplicationJobException(ErrorCode errorCode, String message, Map<String, Object> details) {
        super(errorCode, message, details);
    }
}
