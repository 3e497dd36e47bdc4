/*
 * Declares a processor that takes in database IDs from index and bulk responses, or from an
 * explicit deleted set, through the keep methods. It exposes counts and lists of new, updated and
 * deleted IDs. It maps percolators to their related IDs, and only process and processForDeleted
 * declare OpenSearchRelatedException.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexResponse;

/**
 * Processes the current percolators and determines the ones matching the newly created or indexed IndexDatabases.
 */
public interface PercolatorsProcessor {

    boolean existSomePercolators();

    boolean hasData();

    Set<Percolator> getAllPercolators();

    void setMaxNumberOfProcessableDatabaseIDs(long max);

    long getNumberOfNewAndUpdatedDatabaseIDs();

    long getNumberOfNewDatabaseIDs();
    List<String> getNewDatabaseIDs();

    long getNumberOfUpdatedDatabaseIDs();
    List<String> getUpdatedDatabaseIDs();

    long getNumberOfDeletedDatabaseIDs();
    List<String> getDeletedDatabaseIDs();

    /**
     * Reports that more IDs were received than the processor can find percolators for;
     * setMaxNumberOfProcessableDatabaseIDs sets the limit.
     */
    boolean hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor();

    @NotNull
    Map<Percolator, PercolatorRelatedDatabaseIDs> getPercolatorsAndTheirRelatedDatabaseIDs();

    void keepDeletedDatabaseIDs(Set<String> deletedDatabaseIDs);

    void keepDatabaseIDsFromBulkResponse(BulkResponse bulkResponse);

    void keepDatabaseIDFromIndexResponse(IndexResponse indexResponse);

    void process() throws OpenSearchRelatedException;

    void processForDeleted() throws OpenSearchRelatedException;

}
