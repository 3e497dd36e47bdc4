package de.solnotor.bpc.api.opensearch.plugin;

/**
 * An error that occurred while talking to the OpenSearch BPC plugin.
 */
public interface OpenSearchBpcPluginError {

    /**
     * Text describing what went wrong.
     */
    String getMessage();

    /**
     * The cause, or null.
     */
    Throwable getThrowable();

    /**
     * When the error occurred, in milliseconds since the epoch.
     */
    long getTimestamp();
}
