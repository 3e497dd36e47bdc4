/*
 * Carries the name of a deleted index, which receivers read through getIndexName; no constructor
 * here sets it.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * An index was deleted.
 */
public class IndexDeletedWebsocketMessage extends WebsocketMessage {

    private String indexName;

    private IndexDeletedWebsocketMessage() {
    }

    public String getIndexName() {
        return indexName;
    }
}
