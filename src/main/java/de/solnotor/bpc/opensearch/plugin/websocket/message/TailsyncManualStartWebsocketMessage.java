package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Tells the server with the UUID to start the tail sync of the replication job now. The server
 * acknowledges it with the same replication job id, server UUID and transaction id.
 */
public class TailsyncManualStartWebsocketMessage extends WebsocketMessage {

    private String replicationJobId;
    private String serverUUID;
    private String transactionId;
    private String originator;

    private TailsyncManualStartWebsocketMessage() {
    }

    public String getReplicationJobId() {
        return replicationJobId;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    /**
     * The transaction id ties the acknowledgement to this one manual start; it must come back
     * unchanged, together with the job id and UUID.
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * The user who asked for the action, or null.
     */
    public String getOriginator() {
        return originator;
    }
}
