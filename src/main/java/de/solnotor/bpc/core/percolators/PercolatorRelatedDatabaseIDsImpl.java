/*
 * Gathers, for one percolator, the database IDs of new or updated records and of deleted records
 * in two separate sets.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.PercolatorRelatedDatabaseIDs;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the database IDs matching one percolator, in the order they were kept.
 */
public class PercolatorRelatedDatabaseIDsImpl implements PercolatorRelatedDatabaseIDs {

    /**
     * A LinkedHashSet drops a duplicate ID and keeps its first position.
     */
    private final Set<String> newOrUpdatedDatabaseIDs = new LinkedHashSet<>();
    private final Set<String> deletedDatabaseIDs = new LinkedHashSet<>();

    @Override
    public Set<String> getNewOrUpdatedDatabaseIDs() {
        // Returns the live set rather than a copy, so changes made by a caller show up here.
        return newOrUpdatedDatabaseIDs;
    }

    @Override
    public Set<String> getDeletedDatabaseIDs() {
        return deletedDatabaseIDs;
    }

    @Override
    public void keepAsNewOrUpdatedDatabaseId(final String databaseId) {
        newOrUpdatedDatabaseIDs.add(databaseId);
    }

    @Override
    public void keepAsDeletedDatabaseId(final String databaseId) {
        deletedDatabaseIDs.add(databaseId);
    }
}
