/*
 * Collects loaded modules in the order they are added, starting from the public empty constructor;
 * duplicates are kept.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules loaded at a server.
 */
public class LoadedModulesDTO implements OpenSearchPluginDTO {

    private List<LoadedModuleDTO> loadedModules = new ArrayList<>();

    public LoadedModulesDTO() {
    }

    public void addLoadedModule(LoadedModuleDTO loadedModule) {
        loadedModules.add(loadedModule);
    }
}
