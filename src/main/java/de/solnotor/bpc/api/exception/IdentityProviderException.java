package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;

/**
 * Thrown on Identity Provider related issues
 */
public class IdentityProviderException extends SystemException {
    public IdentityProviderException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * The props fill the named placeholders of the message, as OpenSearchIndexNotFoundException
     * does with "${index}".
     */
    public IdentityProviderException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    /**
     * Keeps no message of its own; prefer the constructor taking a message and a cause.
     */
    @Deprecated(since = "3.0.0", forRemoval = true)
    public IdentityProviderException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public IdentityProviderException(ErrorCode errorCode, String message, Throwable cause) {
        // Reads cause.getMessage() at once into an "error" property, so a null cause throws
        // NullPointerException here; a cause without a message stores null.
        super(errorCode, message, MapUtil.mapOf("error", cause.getMessage()), cause);
    }

    /**
     * Use this form when the props must carry more than the cause's message, which the
     * three-argument form stores under "error".
     */
    public IdentityProviderException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
