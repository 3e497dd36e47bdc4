package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Thrown when an identity manager fails to read or change users, organisations, roles or
 * rights.
 */
public class IdentityManagerException extends SystemException {
    public IdentityManagerException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public IdentityManagerException(ErrorCode errorCode, String message, Throwable cause) {
        // Keeps the cause but passes null details, since the base takes details before the cause.
        super(errorCode, message, null, cause);
    }

    public IdentityManagerException(ErrorCode errorCode, String message, Map<String, Object> details, Throwable cause) {
        // The full form, with details whose keys match the message placeholders.
        super(errorCode, message, details, cause);
    }
}
