/*
 * Wraps one server state info object, stored by reference in the public constructor without a null
 * check; no getter reads it back.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

public class ServerStateInfoWebsocketMessage extends WebsocketMessage {

    private ServerStateInfoDTO serverStateInfo;

    private ServerStateInfoWebsocketMessage() {
    }

    public ServerStateInfoWebsocketMessage(ServerStateInfoDTO serverStateInfo) {
        this.serverStateInfo = serverStateInfo;
    }
}
