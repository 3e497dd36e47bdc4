package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobDeleteActionDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Tells the servers to delete a backup job; only the master server does it.
 */
public class BackupJobDeleteWebsocketMessage extends WebsocketMessage {

    private BackupJobDeleteActionDTO deleteAction;

    /**
     * Private and the only constructor, so no code outside this class can create the message
     * directly.
     */
    private BackupJobDeleteWebsocketMessage() {
    }

    public BackupJobDeleteActionDTO getDeleteAction() {
        return deleteAction;
    }
}
