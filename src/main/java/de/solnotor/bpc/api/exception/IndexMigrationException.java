package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Thrown when an index cannot be migrated to a new model version.
 */
public class IndexMigrationException extends SystemException {
    public IndexMigrationException(ErrorCode errorCode, String message, Map<String, Object> details, Throwable cause) {
        // The only constructor, so callers always pass details and the cause.
        super(errorCode, message, details, cause);
    }
}
