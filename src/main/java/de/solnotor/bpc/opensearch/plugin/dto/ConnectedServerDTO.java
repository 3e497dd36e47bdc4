package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A server connected to the plugin's websocket: its UUID (from its state info), whether the
 * plugin made it the master server, and the modules it reported as loaded.
 */
public class ConnectedServerDTO implements OpenSearchPluginDTO {

    private String serverUUID;
    private boolean masterServer;
    private List<LoadedModuleDTO> loadedModules = new ArrayList<>();

    /**
     * Only built from JSON; loadedModules stays empty when the JSON lacks it.
     */
    private ConnectedServerDTO() {
    }

    public String getServerUUID() {
        return serverUUID;
    }
}
