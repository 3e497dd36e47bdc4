package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Answers a BackupJobInfosRequestWebsocketMessage with the same communication id; the backup job
 * infos are null unless this is the master server.
 */
public class BackupJobInfosResponseWebsocketMessage extends WebsocketMessage {

    private String communicationId;
    private BackupJobInfosDTO backupJobInfos;

    private BackupJobInfosResponseWebsocketMessage() {
    }

    /**
     * The id must be the one of the answered request; pass null infos unless this server is the
     * master server.
     */
    public BackupJobInfosResponseWebsocketMessage(String communicationId, BackupJobInfosDTO backupJobInfos) {
        this.communicationId = communicationId;
        this.backupJobInfos = backupJobInfos;
    }
}
