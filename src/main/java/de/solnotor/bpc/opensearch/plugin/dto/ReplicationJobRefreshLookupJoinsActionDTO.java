package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * Asks to refresh the lookup joins of a replication job, sent by the server with the UUID on behalf
 * of the originator (POST /_bpc/replicationjobs/job/refresh_lookupjoins).
 */
public class ReplicationJobRefreshLookupJoinsActionDTO implements OpenSearchPluginDTO {

    /**
     * These field names become the JSON keys of the POST body, so renaming one changes what the
     * plugin reads.
     */
    private String replicationJobId;
    private String serverUUID;
    private String originator;

    private ReplicationJobRefreshLookupJoinsActionDTO() {
    }

    public ReplicationJobRefreshLookupJoinsActionDTO(String replicationJobId, String serverUUID, String originator) {
        this.replicationJobId = replicationJobId;
        this.serverUUID = serverUUID;
        this.originator = originator;
    }
}
