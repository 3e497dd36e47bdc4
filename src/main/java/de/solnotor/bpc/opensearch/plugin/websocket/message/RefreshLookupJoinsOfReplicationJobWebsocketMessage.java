package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Tells the server to refresh the lookup joins of the replication job.
 */
public class RefreshLookupJoinsOfReplicationJobWebsocketMessage extends WebsocketMessage {

    private String replicationJobId;
    private String originator;

    private RefreshLookupJoinsOfReplicationJobWebsocketMessage() {
    }

    /**
     * Names the one job whose lookup joins are refreshed, unlike the all-jobs variant of this
     * message.
     */
    public String getReplicationJobId() {
        return replicationJobId;
    }

    /**
     * The user who asked for the action, or null.
     */
    public String getOriginator() {
        return originator;
    }
}
