package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Asks the server for the runtime stats of its replication jobs; it answers with a
 * ReplicationJobStatsResponseWebsocketMessage with the same communication id.
 */
public class ReplicationJobStatsRequestWebsocketMessage extends WebsocketMessage {

    private String communicationId;

    private ReplicationJobStatsRequestWebsocketMessage() {
    }

    /**
     * The response must carry back this id so that it can be matched to this request.
     */
    public String getCommunicationId() {
        return communicationId;
    }
}
