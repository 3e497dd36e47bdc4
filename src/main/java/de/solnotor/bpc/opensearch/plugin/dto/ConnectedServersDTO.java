/*
 * Has no public constructor. It gives two views of the connected servers: all UUIDs in list order,
 * and the server for a given UUID.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The servers connected to the plugin (GET /_bpc/servers).
 */
public class ConnectedServersDTO implements OpenSearchPluginDTO {

    private List<ConnectedServerDTO> connectedServers = new ArrayList<>();

    private ConnectedServersDTO() {
    }

    public List<String> getUUIDs() {
        // Keeps list order and duplicates, and adds null for a server whose UUID is missing.
        List<String> uuids = new ArrayList<>();
        for (ConnectedServerDTO connectedServer : connectedServers) {
            uuids.add(connectedServer.getServerUUID());
        }
        return uuids;
    }

    /**
     * @return the server with the UUID, or null
     */
    public ConnectedServerDTO getConnectedServerByUUID(String serverUUID) {
        for (ConnectedServerDTO connectedServer : connectedServers) {
            // The null check skips servers without a UUID. The first match wins, and a null
            // argument never matches.
            if (connectedServer.getServerUUID() != null && connectedServer.getServerUUID().equals(serverUUID)) {
                return connectedServer;
            }
        }
        return null;
    }
}
