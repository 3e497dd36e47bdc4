package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcErrorCode;

/**
 * Thrown when the licence does not allow an operation, e.g. creating an instance of a module
 * that is not licensed.
 */
public class LicenseException extends SystemException {
    /**
     * Always uses LICENSE_INVALID; with no details, placeholders in the message stay as written.
     */
    public LicenseException(String message) {
        super(BpcErrorCode.LICENSE_INVALID, message);
    }
}
