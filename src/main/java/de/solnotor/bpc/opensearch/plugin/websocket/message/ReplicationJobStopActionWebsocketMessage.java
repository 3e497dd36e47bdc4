package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Tells the server with the UUID to stop the replication job. The server acknowledges it with the
 * same replication job id, server UUID and transaction id.
 */
public class ReplicationJobStopActionWebsocketMessage extends WebsocketMessage {

    private String replicationJobId;
    private String serverUUID;
    private String transactionId;

    private ReplicationJobStopActionWebsocketMessage() {
    }

    public String getReplicationJobId() {
        return replicationJobId;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public String getTransactionId() {
        // The acknowledgement repeats this id, which tells this stop apart from other actions on
        // the same job.
        return transactionId;
    }
}
