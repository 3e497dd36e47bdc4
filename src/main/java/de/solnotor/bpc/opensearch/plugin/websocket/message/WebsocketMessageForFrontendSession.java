package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * A JSON message for a browser session of the receiving server; the session id "ALL" means all
 * its sessions.
 */
public class WebsocketMessageForFrontendSession extends WebsocketMessage {

    private String sessionId;
    private String message;

    private WebsocketMessageForFrontendSession() {
    }

    /**
     * Neither argument is checked; the message must already be JSON text, since it is stored as
     * given.
     */
    public WebsocketMessageForFrontendSession(String sessionId, String message) {
        this.sessionId = sessionId;
        this.message = message;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getMessage() {
        return message;
    }
}
