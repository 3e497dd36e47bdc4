package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * Asks for a restart of a replication job, sent by the server with the UUID on behalf of the
 * originator (POST /_bpc/replicationjobs/job/restart).
 */
public class ReplicationJobRestartActionDTO implements OpenSearchPluginDTO {

    /**
     * Field names are the request's JSON keys; renaming one changes what the plugin receives.
     */
    private String replicationJobId;
    private String serverUUID;
    private String originator;

    private ReplicationJobRestartActionDTO() {
    }

    public ReplicationJobRestartActionDTO(String replicationJobId, String serverUUID, String originator) {
        this.replicationJobId = replicationJobId;
        this.serverUUID = serverUUID;
        this.originator = originator;
    }
}
