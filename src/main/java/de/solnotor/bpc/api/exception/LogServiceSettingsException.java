package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;

import java.util.Map;

/**
 * Thrown when a setting of a log service module instance is missing or invalid.
 */
public class LogServiceSettingsException extends LogServiceException {
    public LogServiceSettingsException(ErrorCode errorCode, String message, Map<String, Object> details) {
        // Being a LogServiceException, it is caught by handlers of the wider log service errors.
        super(errorCode, message, details);
    }

    public LogServiceSettingsException(ErrorCode errorCode, String message, Map<String, Object> details, Throwable cause) {
        super(errorCode, message, details, cause);
    }
}
