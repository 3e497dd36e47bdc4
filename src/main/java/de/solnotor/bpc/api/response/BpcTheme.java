package de.solnotor.bpc.api.response;

/**
 * A theme bundle as listed for the client.
 */
public interface BpcTheme {

    /**
     * The BPC-Bundle-Id of the theme bundle.
     */
    String getId();

    /**
     * The Bundle-Name of the theme bundle.
     */
    String getName();
}
