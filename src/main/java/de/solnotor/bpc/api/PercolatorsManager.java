/*
 * Declares how client sessions register percolator queries and learn which replicated, singly
 * indexed or deleted documents match them, and how percolators are found and removed. Most methods
 * work on the OpenSearchService and index passed in, while getPercolatorRelatedIndexNames and
 * deletePercolators(String) take neither and span all indices.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Set;

import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.index.query.QueryBuilder;

/**
 * Registers the percolators of client sessions and informs the sessions about replicated data
 * matching them.
 */
public interface PercolatorsManager {

    /**
     * @return whether the percolator was created or updated
     */
    boolean registerPercolator(String sessionId, String componentId, String customId, OpenSearchService oss, String index, QueryBuilder queryBuilder);

    void informClientsAboutReplicatedData(OpenSearchService oss, String index, PercolatorsProcessor percolatorsProcessor) throws ServiceNotFoundException, OpenSearchRelatedException;

    void informClientsAboutReplicatedData(OpenSearchService oss, String index, BulkResponse bulkResponse) throws ServiceNotFoundException, OpenSearchRelatedException;

    void informClientsAboutSingleIndexData(OpenSearchService oss, String index, IndexResponse indexResponse) throws ServiceNotFoundException, OpenSearchRelatedException;

    void informClientsAboutDeletedData(OpenSearchService oss, String index, Set<String> deletedIDs) throws ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Percolators define equals and hashCode, so duplicates collapse in the returned set.
     */
    Set<Percolator> getPercolatorsFromIndices(OpenSearchService oss, Set<String> indices);

    Set<Percolator> getAllValidPercolatorsFromIndex(OpenSearchService oss, String index);

    Set<String> getPercolatorRelatedIndexNames() throws ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Deletes the percolators of the session in all indices.
     */
    void deletePercolators(String sessionId) throws ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Unlike the session-wide variant, this works on the service passed in and declares no
     * ServiceNotFoundException.
     */
    void deletePercolators(OpenSearchService oss, Set<Percolator> percolatorsToDelete) throws OpenSearchRelatedException;
}
