/*
 * Reply that pairs a communication id with the runtime stats of replication jobs from one server,
 * built once through the public constructor.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromServerDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Answers a ReplicationJobStatsRequestWebsocketMessage with the same communication id.
 */
public class ReplicationJobStatsResponseWebsocketMessage extends WebsocketMessage {

    private String communicationId;
    private ReplicationJobsWithRuntimeStatsFromServerDTO replicationJobsWithRuntimeStats;

    private ReplicationJobStatsResponseWebsocketMessage() {
    }

    /**
     * Both arguments are stored by reference without null checks, and no getter or setter exists,
     * so the values stay as passed here.
     */
    public ReplicationJobStatsResponseWebsocketMessage(String communicationId, ReplicationJobsWithRuntimeStatsFromServerDTO replicationJobsWithRuntimeStats) {
        this.communicationId = communicationId;
        this.replicationJobsWithRuntimeStats = replicationJobsWithRuntimeStats;
    }
}
