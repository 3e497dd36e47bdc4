package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Thrown when a reindex action cannot be performed.
 */
public class ReindexActionException extends SystemException {
    /**
     * The message names its values as ${key} placeholders, and details holds those keys.
     */
    public ReindexActionException(ErrorCode errorCode, String message, Map<String, Object> details) {
        super(errorCode, message, details);
    }
}
