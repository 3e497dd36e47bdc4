package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * A warning for the frontend found while validating settings. It is returned by the setting
 * validators rather than thrown, since the settings are still accepted.
 */
public class FrontendWarningException extends SystemException {
    public FrontendWarningException(ErrorCode errorCode, String message, Map<String, Object> details) {
        // There is no constructor with a cause; a warning carries code, message and details only.
        super(errorCode, message, details);
    }
}
