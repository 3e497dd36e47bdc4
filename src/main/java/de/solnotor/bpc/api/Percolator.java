package de.solnotor.bpc.api;

/**
 * A query registered by a client component in an index, to be told which replicated documents
 * match it. Percolators are used as map keys, so implementations define equals and hashCode.
 */
public interface Percolator {

    /**
     * @return the index (alias) the percolator is registered in
     */
    String getIndex();

    /**
     * @return the id of the percolator document in the index
     */
    String getUID();

    /**
     * @return the UUID of the server the client session belongs to
     */
    String getServerUUID();

    /**
     * The client session that registered the percolator; deletePercolators(sessionId) removes
     * percolators by this id.
     */
    String getSessionId();

    String getComponentId();

    String getCustomId();

    boolean isValid();
}
