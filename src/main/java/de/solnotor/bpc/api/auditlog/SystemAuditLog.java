package de.solnotor.bpc.api.auditlog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Audit log entries for changes the system makes on its own (no user involved).
 */
public final class SystemAuditLog {

    private static final Logger LOGGER = LogManager.getLogger(SystemAuditLog.class);

    /**
     * Only static methods; the class is never instantiated.
     */
    private SystemAuditLog() {
    }

    public static void info(String action, String message) {
        // Same key=value layout as the other entries, without oldValue and newValue.
        LOGGER.info("action={}, message={}", action, message);
    }

    /**
     * Logs a change from oldValue to newValue.
     */
    public static void info(String action, String message, Object oldValue, Object newValue) {
        LOGGER.info("action={}, message={}, oldValue={}, newValue={}", action, message, oldValue, newValue);
    }

    /**
     * Same layout as info, logged at error level.
     */
    public static void error(String action, String message, Object oldValue, Object newValue) {
        LOGGER.error("action={}, message={}, oldValue={}, newValue={}", action, message, oldValue, newValue);
    }
}
