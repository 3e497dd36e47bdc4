package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

import org.osgi.framework.Bundle;

/**
 * Creates and updates the indices a bundle declares as managed (alias, mapping, model version).
 */
public interface ManagedIndicesHandler {

    /**
     * Reads the managed indices declared by the bundle, creates missing ones with their alias and
     * applies the declared mappings to existing ones.
     *
     * @param bundle Module bundle
     */
    void prepareManagedIndices(Bundle bundle) throws OpenSearchRelatedException;

    /**
     * @param alias Alias name
     * @return true if an index with this alias is declared as managed
     */
    boolean isManagedIndex(String alias);

    /**
     * Creates a new index for the managed alias and moves the alias to it.
     *
     * @param alias Alias of a managed index
     * @return Created index name
     */
    String createManagedIndex(String alias) throws OpenSearchRelatedException;

    /**
     * Creates the index with the declared settings, mapping and model version of the managed alias.
     *
     * @param alias     Alias of a managed index
     * @param indexName Name of the index to create
     * @param setAlias  true to move the alias to the new index
     * @return Created index name
     */
    String createManagedIndex(String alias, String indexName, boolean setAlias) throws OpenSearchRelatedException;
}
