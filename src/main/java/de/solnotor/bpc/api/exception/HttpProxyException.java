package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Thrown when a request cannot be passed on to the backend behind the HTTP proxy.
 */
public class HttpProxyException extends SystemException {
    public HttpProxyException(String message, Map<String, Object> details, Throwable cause) {
        // The error code is always HTTP_PROXY_FAILED; the caller gives message, details and cause.
        super(BpcErrorCode.HTTP_PROXY_FAILED, message, details, cause);
    }
}
