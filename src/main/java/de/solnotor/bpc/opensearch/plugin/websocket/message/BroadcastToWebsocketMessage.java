package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the plugin to send the wrapped message to the connected servers with the UUIDs. The
 * wrapped message is held as its JSON text, which the plugin sends on as it is.
 */
public class BroadcastToWebsocketMessage extends WebsocketMessage {

    private List<String> serverUUIDs = new ArrayList<>();
    private String message;

    private BroadcastToWebsocketMessage() {
    }

    public BroadcastToWebsocketMessage(List<String> serverUUIDs, WebsocketMessage message) throws WebsocketMessageException {
        // Copied so later changes to the caller's list do not change the receivers; a null list
        // throws NullPointerException here.
        this.serverUUIDs = new ArrayList<>(serverUUIDs);
        this.message = message.getMessageToSend();
    }
}
