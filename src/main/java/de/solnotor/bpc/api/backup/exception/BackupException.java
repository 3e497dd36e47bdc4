/*
 * Base backup exception whose four constructors all delegate to SystemException, differing only in
 * whether details and a cause are passed.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Base of the backup related exceptions.
 */
public class BackupException extends SystemException {
    public BackupException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public BackupException(ErrorCode errorCode, String message, Map<String, Object> details) {
        super(errorCode, message, details);
    }

    public BackupException(ErrorCode errorCode, String message, Throwable cause) {
        // The cause-only form passes null as details to reach SystemException's four-argument
        // constructor.
        super(errorCode, message, null, cause);
    }

    public BackupException(ErrorCode errorCode, String message, Map<String, Object> details, Throwable cause) {
        super(errorCode, message, details, cause);
    }
}
