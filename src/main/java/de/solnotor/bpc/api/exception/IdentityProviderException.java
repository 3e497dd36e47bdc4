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
    public IdentityProviderException(ErrorCode errorCodeCstm, Throwable e) {
        super(errorCodeCstm, e);
    }

    public IdentityProviderException(ErrorCode errorCodeCstm, String message, Throwable e) {
        // Reads e.getMessage() at once into an "error" property, so a null cause throws
        // NullPointerException here; a cause without a message stores null.
        super(errorCodeCstm, message, MapUtil.mapOf("error", e.getMessage()), e);
    }

    /**
     * Use this form when the props must carry more than the cause's message, which the
     * three-argument form stores under "error".
     */
    public IdentityProviderException(ErrorCode errorCodeCstm, String message, Map<String, Object> props, Throwable e) {
        super(errorCodeCstm, message, props, e);
    }
}
