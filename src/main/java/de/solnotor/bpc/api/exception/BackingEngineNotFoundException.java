package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

/**
 * Thrown when the JAAS realm has no backing engine to manage its users.
 */
public class BackingEngineNotFoundException extends SystemException {
    public BackingEngineNotFoundException(ErrorCode errorCode, String message) {
        // The caller chooses the error code; no details or cause are passed.
        super(errorCode, message);
    }
}
