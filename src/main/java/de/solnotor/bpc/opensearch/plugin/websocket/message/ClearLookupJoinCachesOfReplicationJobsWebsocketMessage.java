package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Tells the server to clear the lookup join caches of its replication jobs.
 */
public class ClearLookupJoinCachesOfReplicationJobsWebsocketMessage extends WebsocketMessage {

    private String originator;

    /**
     * Private and the only constructor, so no code outside the class can build this message.
     */
    private ClearLookupJoinCachesOfReplicationJobsWebsocketMessage() {
    }

    /**
     * The user who asked for the action, or null.
     */
    public String getOriginator() {
        return originator;
    }
}
