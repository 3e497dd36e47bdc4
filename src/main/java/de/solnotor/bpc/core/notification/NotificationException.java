/*
 * Carries an error code, message and optional details map, with or without a cause, up to
 * SystemException.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Thrown when notifications cannot be stored or read.
 */
public class NotificationException extends SystemException {
    public NotificationException(ErrorCode errorCode, String message, Map<String, Object> details) {
        super(errorCode, message, details);
    }

    public NotificationException(ErrorCode errorCode, String message, Throwable cause) {
        // This constructor passes null as the details.
        super(errorCode, message, null, cause);
    }

    public NotificationException(ErrorCode errorCode, String message, Map<String, Object> details, Throwable cause) {
        super(errorCode, message, details, cause);
    }
}
