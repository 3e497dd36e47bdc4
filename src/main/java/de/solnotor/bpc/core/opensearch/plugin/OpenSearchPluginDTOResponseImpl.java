/*
 * Pairs a DTO returned by the plugin with the host that sent it.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import de.solnotor.bpc.api.opensearch.plugin.OpenSearchHost;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchPluginDTOResponse;

import org.apache.http.HttpHost;

public class OpenSearchPluginDTOResponseImpl<T> implements OpenSearchPluginDTOResponse<T> {

    private final OpenSearchHost fromOpenSearchHost;
    private final T dto;

    public OpenSearchPluginDTOResponseImpl(HttpHost fromHttpHost, T dto) {
        // The method reference keeps only the host name reachable, not port or scheme; a null host
        // throws NullPointerException here.
        this.fromOpenSearchHost = fromHttpHost::getHostName;
        this.dto = dto;
    }

    @Override
    public OpenSearchHost getFromOpenSearchHost() {
        return fromOpenSearchHost;
    }

    @Override
    public T getDto() {
        return dto;
    }
}
