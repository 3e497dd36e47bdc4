package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * Unregisters the changes filter of a server for an index (DELETE /_bpc/filter).
 */
public class ChangesFilterRemoveActionDTO implements OpenSearchPluginDTO {

    /**
     * Field names are the JSON keys of the DELETE body.
     */
    private String serverUUID;
    private String index;

    private ChangesFilterRemoveActionDTO() {
    }

    public ChangesFilterRemoveActionDTO(String serverUUID, String index) {
        this.serverUUID = serverUUID;
        this.index = index;
    }
}
