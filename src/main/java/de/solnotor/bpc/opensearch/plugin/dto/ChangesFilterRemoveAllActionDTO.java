package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * Unregisters all changes filters of a server (DELETE /_bpc/filter/all).
 */
public class ChangesFilterRemoveAllActionDTO implements OpenSearchPluginDTO {

    /**
     * The only key of the body; renaming it changes the JSON.
     */
    private String serverUUID;

    private ChangesFilterRemoveAllActionDTO() {
    }

    public ChangesFilterRemoveAllActionDTO(String serverUUID) {
        this.serverUUID = serverUUID;
    }
}
