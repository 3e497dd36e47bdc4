package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Tells the servers to schedule backup jobs with new settings; only the master server does it.
 */
public class BackupJobScheduleWebsocketMessage extends WebsocketMessage {

    private BackupJobScheduleActionDTO scheduleAction;

    private BackupJobScheduleWebsocketMessage() {
    }

    /**
     * No setter exists, so the action read here is the one the message was made with.
     */
    public BackupJobScheduleActionDTO getScheduleAction() {
        return scheduleAction;
    }
}
