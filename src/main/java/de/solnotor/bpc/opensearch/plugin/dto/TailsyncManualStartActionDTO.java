package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * Asks for a manual start of the tail sync of a replication job, sent by the server with the UUID
 * on behalf of the originator (POST /_bpc/replicationjobs/tailsync/manual_start).
 */
public class TailsyncManualStartActionDTO implements OpenSearchPluginDTO {

    /**
     * Field names are the JSON keys of the request body; renaming one changes what the plugin
     * receives.
     */
    private String replicationJobId;
    private String serverUUID;
    private String originator;

    private TailsyncManualStartActionDTO() {
    }

    public TailsyncManualStartActionDTO(String replicationJobId, String serverUUID, String originator) {
        this.replicationJobId = replicationJobId;
        this.serverUUID = serverUUID;
        this.originator = originator;
    }
}
