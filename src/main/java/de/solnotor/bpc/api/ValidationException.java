package de.solnotor.bpc.api;

import java.util.Map;

/**
 * Thrown by setting validators when settings are invalid. The "field" detail names the
 * setting at fault.
 */
public class ValidationException extends SystemException {
    /**
     * Put the name of the faulty setting under "field".
     */
    public ValidationException(ErrorCode errorCode, String message, Map<String, Object> details) {
        super(errorCode, message, details);
    }

    /**
     * No details, so placeholders in the message stay as written.
     */
    public ValidationException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, null, cause);
    }

    public ValidationException(ErrorCode errorCode, String message, Map<String, Object> details, Throwable cause) {
        super(errorCode, message, details, cause);
    }
}
