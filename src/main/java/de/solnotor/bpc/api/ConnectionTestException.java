package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

/**
 * Thrown when the connection test of a module instance fails.
 */
public class ConnectionTestException extends SystemException {
    /**
     * Both constructors use CONNECTION_TEST_FAILED, so the HTTP status always comes from that
     * code.
     */
    public ConnectionTestException(String message, Map<String, Object> details) {
        super(BpcErrorCode.CONNECTION_TEST_FAILED, message, details);
    }

    public ConnectionTestException(Throwable cause) {
        super(BpcErrorCode.CONNECTION_TEST_FAILED, cause);
    }
}
