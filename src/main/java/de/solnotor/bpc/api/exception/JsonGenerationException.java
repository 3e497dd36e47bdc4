package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

/**
 * Thrown when an object cannot be converted to JSON.
 */
public class JsonGenerationException extends SystemException {
    public JsonGenerationException(String message, Throwable cause) {
        // Fixed error code and null details; only the cause is kept.
        super(BpcErrorCode.JSON_GENERATION_FAILED, message, null, cause);
    }
}
