package de.solnotor.bpc.api;

import java.util.Set;

/**
 * The database IDs of the processed documents that match one percolator.
 */
public interface PercolatorRelatedDatabaseIDs {

    Set<String> getNewOrUpdatedDatabaseIDs();

    Set<String> getDeletedDatabaseIDs();

    void keepAsNewOrUpdatedDatabaseId(String databaseId);

    void keepAsDeletedDatabaseId(String databaseId);
}
