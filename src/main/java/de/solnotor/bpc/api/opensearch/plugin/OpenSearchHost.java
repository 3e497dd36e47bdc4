package de.solnotor.bpc.api.opensearch.plugin;

/**
 * The OpenSearch node that answered a request to the OpenSearch BPC plugin.
 */
public interface OpenSearchHost {

    /**
     * Host name of the answering node.
     */
    String getHostName();
}
