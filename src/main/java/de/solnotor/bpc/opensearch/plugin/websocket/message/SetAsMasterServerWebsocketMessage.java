package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Tells the server whether the plugin chose it as the master server.
 */
public class SetAsMasterServerWebsocketMessage extends WebsocketMessage {

    private boolean masterServer;

    private SetAsMasterServerWebsocketMessage() {
    }

    /**
     * False is sent as well: it tells the server that it is not the master server.
     */
    public boolean isMasterServer() {
        return masterServer;
    }
}
