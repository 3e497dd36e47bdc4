/*
 * Carries only the name of a created index; the only constructor is private and takes no
 * arguments.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * An index was created.
 */
public class IndexCreatedWebsocketMessage extends WebsocketMessage {

    private String indexName;

    private IndexCreatedWebsocketMessage() {
    }
}
