package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The replication jobs a server can run, handed to the plugin to orchestrate: the plugin tells
 * each job to one server to start and to the others to stop (POST /_bpc/replicationjobs).
 */
public class ReplicationJobsDTO implements OpenSearchPluginDTO {

    private String serverUUID;
    /**
     * Stays empty when the JSON lacks the field.
     */
    private List<String> replicationJobIds = new ArrayList<>();

    private ReplicationJobsDTO() {
    }

    public ReplicationJobsDTO(String serverUUID, Collection<String> replicationJobIds) {
        this.serverUUID = serverUUID;
        // Copied, so the caller may change its collection afterwards; a null collection throws
        // here.
        this.replicationJobIds = new ArrayList<>(replicationJobIds);
    }
}
