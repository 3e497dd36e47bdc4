package de.solnotor.bpc.api.auditlog;

import de.solnotor.bpc.api.auth.UserSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Audit log entries for changes a user made.
 */
public final class UserAuditLog {

    private static final Logger LOGGER = LogManager.getLogger(UserAuditLog.class);

    private UserAuditLog() {
    }

    /**
     * Logs a change from oldValue to newValue made by the user of the session.
     */
    public static void info(UserSession userSession, String action, String message, Object oldValue, Object newValue) {
        // The originator is the login name of the session's user.
        LOGGER.info("originator={}, action={}, message={}, oldValue={}, newValue={}", getOriginator(userSession), action, message, oldValue, newValue);
    }

    /**
     * @return the login name of the session's user, or null without a session
     */
    public static String getOriginator(UserSession userSession) {
        // A null session gives originator=null in the entry rather than an exception.
        return userSession == null ? null : userSession.getLoginName();
    }
}
