package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Asks the server for its backup jobs; it answers with a BackupJobInfosResponseWebsocketMessage
 * with the same communication id.
 */
public class BackupJobInfosRequestWebsocketMessage extends WebsocketMessage {

    private String communicationId;

    private BackupJobInfosRequestWebsocketMessage() {
    }

    /**
     * The response must carry this same id so that it can be matched to this request.
     */
    public String getCommunicationId() {
        return communicationId;
    }
}
