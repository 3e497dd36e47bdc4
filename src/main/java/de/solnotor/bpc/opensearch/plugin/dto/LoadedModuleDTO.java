/*
 * Pairs a module id with its version; with no getters, its fields reach JSON through field
 * visibility.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

public class LoadedModuleDTO implements OpenSearchPluginDTO {

    private String moduleId;
    private String version;

    private LoadedModuleDTO() {
    }

    public LoadedModuleDTO(String moduleId, String version) {
        this.moduleId = moduleId;
        this.version = version;
    }
}
