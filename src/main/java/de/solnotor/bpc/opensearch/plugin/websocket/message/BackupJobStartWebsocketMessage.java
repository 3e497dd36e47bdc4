package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Tells the servers to create a backup for a backup job; only the master server does it. Each
 * server answers with a BackupSnapshotCreatedInfoWebsocketMessage with the same communication id.
 */
public class BackupJobStartWebsocketMessage extends WebsocketMessage {

    private String communicationId;
    private BackupJobStartActionDTO startAction;

    private BackupJobStartWebsocketMessage() {
    }

    /**
     * Each server copies this id into its BackupSnapshotCreatedInfoWebsocketMessage, so every
     * answer can be matched to this start.
     */
    public String getCommunicationId() {
        return communicationId;
    }

    public BackupJobStartActionDTO getStartAction() {
        return startAction;
    }
}
