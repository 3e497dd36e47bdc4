package de.solnotor.bpc.core.utils;

/**
 * Thrown when a client for REST web service calls cannot be created.
 */
public class RestWebServiceClientInitException extends Exception {
    /**
     * Always built with a cause, so the underlying SSL or builder failure stays visible.
     */
    public RestWebServiceClientInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
