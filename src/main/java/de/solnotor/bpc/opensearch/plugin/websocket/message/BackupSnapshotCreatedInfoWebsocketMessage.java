package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupSnapshotInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Answers a BackupJobStartWebsocketMessage with the same communication id; the backup snapshot info
 * is null unless this is the master server or an exception occurred.
 */
public class BackupSnapshotCreatedInfoWebsocketMessage extends WebsocketMessage {

    private String communicationId;
    private BackupSnapshotInfoDTO backupSnapshotInfo;

    private BackupSnapshotCreatedInfoWebsocketMessage() {
    }

    /**
     * The id must be copied unchanged from the answered BackupJobStartWebsocketMessage, since it
     * is what ties this answer to that start.
     */
    public BackupSnapshotCreatedInfoWebsocketMessage(String communicationId, BackupSnapshotInfoDTO backupSnapshotInfo) {
        this.communicationId = communicationId;
        this.backupSnapshotInfo = backupSnapshotInfo;
    }
}
