package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The state of each replication job as the plugin knows it from the servers' acknowledgements
 * (GET /_bpc/replicationjobs/details).
 */
public class ReplicationJobsDetailsDTO implements OpenSearchPluginDTO {

    /**
     * Replication job id to state.
     */
    private Map<String, String> replicationJobStates = new HashMap<>();

    private ReplicationJobsDetailsDTO() {
    }

    /**
     * An empty set yields true, even for a null state. A job missing from the map counts as not in
     * the state.
     */
    public boolean areAllOfThisReplicationJobsInState(Set<String> replicationJobIds, String state) {
        for (String replicationJobId : replicationJobIds) {
            if (state == null || !state.equals(replicationJobStates.get(replicationJobId))) {
                return false;
            }
        }
        return true;
    }
}
