package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Tells the plugin that the server with the UUID restarted the replication job, answering the
 * action with the
 * transaction id.
 */
public class ReplicationJobRestartAcknowledgementWebsocketMessage extends WebsocketMessage {

    private String replicationJobId;
    private String serverUUID;
    private String transactionId;

    private ReplicationJobRestartAcknowledgementWebsocketMessage() {
    }

    /**
     * Pass the job id, server UUID and transaction id of the answered restart message unchanged,
     * so the acknowledgement matches it.
     */
    public ReplicationJobRestartAcknowledgementWebsocketMessage(String replicationJobId, String serverUUID, String transactionId) {
        this.replicationJobId = replicationJobId;
        this.serverUUID = serverUUID;
        this.transactionId = transactionId;
    }
}
