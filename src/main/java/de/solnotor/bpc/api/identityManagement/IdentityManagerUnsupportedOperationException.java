/*
 * Identity manager exception fixed to IDENTITY_MANAGER_UNSUPPORTED_OPERATION, so callers supply
 * only a message and optionally a cause.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.exception.BpcErrorCode;

/**
 * Thrown when an identity manager does not support the requested operation.
 */
public class IdentityManagerUnsupportedOperationException extends IdentityManagerException {
    public IdentityManagerUnsupportedOperationException(String message) {
        super(BpcErrorCode.IDENTITY_MANAGER_UNSUPPORTED_OPERATION, message);
    }

    public IdentityManagerUnsupportedOperationException(String message, Throwable cause) {
        // The cause form goes through the parent constructor that passes null details.
        super(BpcErrorCode.IDENTITY_MANAGER_UNSUPPORTED_OPERATION, message, cause);
    }
}
