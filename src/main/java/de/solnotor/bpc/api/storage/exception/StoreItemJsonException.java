package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

/**
 * Thrown when a store item cannot be converted to JSON.
 */
public class StoreItemJsonException extends SystemException {
    public StoreItemJsonException(String message, Map<String, Object> details, Throwable cause) {
        // Uses the general JSON_GENERATION_FAILED code. The message and details tell which item
        // failed.
        super(BpcErrorCode.JSON_GENERATION_FAILED, message, details, cause);
    }
}
