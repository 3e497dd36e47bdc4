package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * The modules loaded at the sending server, sent on connect and whenever they change.
 */
public class ServerLoadedModulesWebsocketMessage extends WebsocketMessage {

    private LoadedModulesDTO loadedModules;

    private ServerLoadedModulesWebsocketMessage() {
    }

    /**
     * The modules object is stored as given, not copied, so later changes to it show in this
     * message.
     */
    public ServerLoadedModulesWebsocketMessage(LoadedModulesDTO loadedModules) {
        this.loadedModules = loadedModules;
    }
}
