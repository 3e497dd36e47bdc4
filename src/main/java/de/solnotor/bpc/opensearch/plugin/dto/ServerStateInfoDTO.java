package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * Tells the plugin which server is at the other end of a websocket connection.
 */
public class ServerStateInfoDTO implements OpenSearchPluginDTO {

    /**
     * Renaming this field changes the JSON key the plugin reads.
     */
    private String serverUUID;

    private ServerStateInfoDTO() {
    }

    public ServerStateInfoDTO(String serverUUID) {
        this.serverUUID = serverUUID;
    }
}
