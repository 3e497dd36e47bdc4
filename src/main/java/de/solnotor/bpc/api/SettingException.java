package de.solnotor.bpc.api;

import java.util.Map;

/**
 * Thrown when module settings cannot be read, added, updated or removed.
 */
public class SettingException extends SystemException {
    public SettingException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * The details fill the message's ${...} placeholders, and the cause is kept for the stack
     * trace.
     */
    public SettingException(ErrorCode errorCode, String message, Map<String, Object> details, Throwable cause) {
        super(errorCode, message, details, cause);
    }
}
