package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime stats of the replication jobs of all connected servers
 * (GET /_bpc/replicationjobs/stats).
 */
public class ReplicationJobsWithRuntimeStatsFromAllServersDTO implements OpenSearchPluginDTO {

    private List<ReplicationJobsWithRuntimeStatsFromServerDTO> servers = new ArrayList<>();

    private ReplicationJobsWithRuntimeStatsFromAllServersDTO() {
    }

    /**
     * This is the live list, in the order the JSON gave; it is empty when the JSON lacks it.
     */
    public List<ReplicationJobsWithRuntimeStatsFromServerDTO> getServers() {
        return servers;
    }
}
