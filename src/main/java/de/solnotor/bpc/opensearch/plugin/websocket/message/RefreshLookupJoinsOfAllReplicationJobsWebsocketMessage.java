package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Tells the server to refresh the lookup joins of all its replication jobs.
 */
public class RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage extends WebsocketMessage {

    private String originator;

    /**
     * Private and the only constructor, so no code outside this class can create the message.
     */
    private RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage() {
    }

    /**
     * The user who asked for the action, or null.
     */
    public String getOriginator() {
        return originator;
    }
}
