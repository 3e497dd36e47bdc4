package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * A document operation in an index for which this server registered a changes filter.
 */
public class IndexOperationWebsocketMessage extends WebsocketMessage {

    private IndexOperationDTO indexOperation;

    private IndexOperationWebsocketMessage() {
    }

    /**
     * No setter exists, so the operation stays the one the message was created with.
     */
    public IndexOperationDTO getIndexOperation() {
        return indexOperation;
    }
}
