package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * Asks to refresh the lookup joins of all replication jobs, sent by the server with the UUID on
 * behalf of the originator (POST /_bpc/replicationjobs/refresh_lookupjoins).
 */
public class ReplicationJobsRefreshLookupJoinsActionDTO implements OpenSearchPluginDTO {

    /**
     * Field names are the JSON keys of the POST body; renaming one changes the request.
     */
    private String serverUUID;
    private String originator;

    private ReplicationJobsRefreshLookupJoinsActionDTO() {
    }

    public ReplicationJobsRefreshLookupJoinsActionDTO(String serverUUID, String originator) {
        this.serverUUID = serverUUID;
        this.originator = originator;
    }
}
