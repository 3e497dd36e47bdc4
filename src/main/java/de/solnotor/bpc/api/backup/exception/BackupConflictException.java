package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.ErrorCode;

import java.util.Map;

/**
 * Thrown when a backup operation conflicts with the current state, e.g. an index of the same
 * name exists already.
 */
public class BackupConflictException extends BackupException {
    public BackupConflictException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * The keys of the details match the ${...} placeholders of the message.
     */
    public BackupConflictException(ErrorCode errorCode, String message, Map<String, Object> details) {
        super(errorCode, message, details);
    }
}
