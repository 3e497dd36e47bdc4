package de.solnotor.bpc.opensearch.plugin.websocket;

/**
 * Thrown when a websocket message to or from the OpenSearch BPC plugin cannot be created, read
 * or written as JSON.
 */
public class WebsocketMessageException extends Exception {
    /**
     * This is the only constructor, so every instance is given both a message and a cause.
     */
    public WebsocketMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
