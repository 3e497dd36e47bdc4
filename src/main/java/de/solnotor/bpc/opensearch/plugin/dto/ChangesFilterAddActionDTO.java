/*
 * Carries the server UUID, the index to watch and whether index events are limited to modified
 * sources. It has no getters, so its fields reach JSON through the field visibility set on
 * OpenSearchPluginDTO.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * Registers a changes filter for a server (PUT /_bpc/filter).
 */
public class ChangesFilterAddActionDTO implements OpenSearchPluginDTO {

    private String serverUUID;
    private String index;
    private boolean sendIndexEventsOnlyForModifiedSources;

    private ChangesFilterAddActionDTO() {
    }

    public ChangesFilterAddActionDTO(String serverUUID, String index, boolean sendIndexEventsOnlyForModifiedSources) {
        this.serverUUID = serverUUID;
        this.index = index;
        this.sendIndexEventsOnlyForModifiedSources = sendIndexEventsOnlyForModifiedSources;
    }
}
