package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

/**
 * Thrown when an operation is refused because the maintenance mode is enabled.
 */
public class MaintenanceModeEnabledException extends SystemException {
    public MaintenanceModeEnabledException() {
        // No details or cause: the error code and the message are always the same.
        super(BpcErrorCode.MAINTENANCE_MODE_ENABLED, "The maintenance mode is enabled.");
    }
}
