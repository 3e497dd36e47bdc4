package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

/**
 * Asks the plugin to send the wrapped message to all connected servers but the sender. The wrapped
 * message is held as its JSON text, which the plugin sends on as it is.
 */
public class BroadcastToAllExceptSenderWebsocketMessage extends WebsocketMessage {

    private String message;

    private BroadcastToAllExceptSenderWebsocketMessage() {
    }

    /**
     * The wrapped message is stored as text now, so later changes to it are not sent; this fails
     * if the text cannot be built.
     */
    public BroadcastToAllExceptSenderWebsocketMessage(WebsocketMessage message) throws WebsocketMessageException {
        this.message = message.getMessageToSend();
    }
}
