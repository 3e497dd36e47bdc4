package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

/**
 * Asks the plugin to send the wrapped message to all connected servers, the sender included. The
 * wrapped message is held as its JSON text, which the plugin sends on as it is.
 */
public class BroadcastToAllWebsocketMessage extends WebsocketMessage {

    private String message;

    private BroadcastToAllWebsocketMessage() {
    }

    /**
     * The text is taken once, here; a WebsocketMessageException from building that text leaves no
     * broadcast object.
     */
    public BroadcastToAllWebsocketMessage(WebsocketMessage message) throws WebsocketMessageException {
        this.message = message.getMessageToSend();
    }
}
