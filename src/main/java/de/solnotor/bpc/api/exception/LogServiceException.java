/*
 * Base for log service failures; both constructors hand error code, message and details to
 * SystemException, and the second adds a cause.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Thrown on log service related issues.
 */
public class LogServiceException extends SystemException {
    public LogServiceException(ErrorCode errorCode, String message, Map<String, Object> details) {
        super(errorCode, message, details);
    }

    /**
     * Used when an underlying exception must travel along with the details.
     */
    public LogServiceException(ErrorCode errorCode, String message, Map<String, Object> details, Throwable cause) {
        super(errorCode, message, details, cause);
    }
}
