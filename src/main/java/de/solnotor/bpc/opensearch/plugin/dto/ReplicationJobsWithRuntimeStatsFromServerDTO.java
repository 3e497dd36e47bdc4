package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * The runtime stats of the replication jobs of one server.
 */
public class ReplicationJobsWithRuntimeStatsFromServerDTO implements OpenSearchPluginDTO {

    private String serverUUID;
    /**
     * Replication job id to its stats.
     */
    private Map<String, Object> replicationJobsStats = new HashMap<>();

    private ReplicationJobsWithRuntimeStatsFromServerDTO() {
    }

    public ReplicationJobsWithRuntimeStatsFromServerDTO(String serverUUID, Map<String, Object> replicationJobsStats) {
        this.serverUUID = serverUUID;
        // Stored as given, not copied; each job's stats stay an Object of whatever shape the JSON
        // had.
        this.replicationJobsStats = replicationJobsStats;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public Map<String, Object> getReplicationJobsStats() {
        return replicationJobsStats;
    }
}
