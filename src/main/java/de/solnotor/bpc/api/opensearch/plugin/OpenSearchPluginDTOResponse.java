package de.solnotor.bpc.api.opensearch.plugin;

/**
 * A DTO read from the OpenSearch BPC plugin together with the node that sent it.
 *
 * @param <T> the type of the DTO
 */
public interface OpenSearchPluginDTOResponse<T> {

    /**
     * Tells callers which node answered when several nodes run the plugin.
     */
    OpenSearchHost getFromOpenSearchHost();

    T getDto();
}
