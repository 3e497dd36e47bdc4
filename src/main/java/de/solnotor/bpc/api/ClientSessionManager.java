package de.solnotor.bpc.api;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Knows the client (browser) sessions of this server and sends messages to them by websocket.
 */
public interface ClientSessionManager {

    /**
     * @return the session id the request carries, or null
     */
    String getSessionId(HttpServletRequest servletRequest);

    boolean existsSession(String sessionId);

    /**
     * Sends the JSON message to every client session.
     */
    void broadcastMessage(String json);

    /**
     * Sends the JSON message to one client session.
     */
    void sendByWebsocket(String sessionId, String json);

    /**
     * Sends an event of the topic with the data (a JSON-convertible object such as a map or a
     * list) to the sessions of users having one of the roles, without waiting for the delivery.
     */
    void sendToUserRolesByWebsocketAsync(Set<String> roles, String topic, Object data);
}
