package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * Asks to clear the lookup join caches of all replication jobs, sent by the server with the UUID on
 * behalf of the originator (POST /_bpc/replicationjobs/clear_lookupjoin_caches).
 */
public class ReplicationJobsClearLookupJoinCachesActionDTO implements OpenSearchPluginDTO {

    /**
     * Field names are the JSON keys of the POST body; renaming one changes the request.
     */
    private String serverUUID;
    private String originator;

    private ReplicationJobsClearLookupJoinCachesActionDTO() {
    }

    public ReplicationJobsClearLookupJoinCachesActionDTO(String serverUUID, String originator) {
        this.serverUUID = serverUUID;
        this.originator = originator;
    }
}
