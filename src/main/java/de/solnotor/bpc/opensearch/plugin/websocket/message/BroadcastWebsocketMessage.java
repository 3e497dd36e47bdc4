package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * A broadcast from the server with the UUID to other servers: its broadcast type (e.g. a
 * BroadcastImpl.BroadcastType name) and its data.
 */
public class BroadcastWebsocketMessage extends WebsocketMessage {

    private String serverUUID;
    private LocalDateTime timestamp;
    private String broadcastType;
    private Map<String, Object> data;

    private BroadcastWebsocketMessage() {
    }

    /**
     * The data map is stored as given, not copied, so later changes made by the caller show in
     * this message.
     */
    public BroadcastWebsocketMessage(String serverUUID, LocalDateTime timestamp, String broadcastType, Map<String, Object> data) {
        this.serverUUID = serverUUID;
        this.timestamp = timestamp;
        this.broadcastType = broadcastType;
        this.data = data;
    }

    /**
     * A null type never matches, not even when this message's own type is null.
     */
    public boolean isType(String broadcastType) {
        return broadcastType != null && broadcastType.equals(this.broadcastType);
    }

    /**
     * The data, or null.
     */
    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "BroadcastWebsocketMessage{serverUUID=" + serverUUID + ", timestamp=" + timestamp + ", broadcastType=" + broadcastType + ", data=" + data + '}';
    }
}
