/*
 * Wraps an OpenSearchService to store, find and delete percolator queries and to read back
 * documents by ID. A percolator is a document whose '_percolator_query' field holds the query and
 * whose ID is the percolator UID; searches find them by that field, a bulk request deletes them by
 * index and UID, and a multi-get loads changed documents. The manager creates a new handler per
 * operation, and the service is its only state.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.MultiGetItemResponse;
import org.opensearch.action.get.MultiGetRequest;
import org.opensearch.action.get.MultiGetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * A helper class providing OpenSearch percolators-related actions.
 *
 */
public class PercolatorsOpenSearchHandler {

  private static final Logger LOGGER = LogManager.getLogger(PercolatorsOpenSearchHandler.class);
  private final OpenSearchService oss;

  /**
   * Creates a new instance of this class and initializes it by an OpenSearch service.
   *
   * <p>
   * An OpenSearch service is needed to access the percolators of the related index.
   * </p>
   *
   * @param oss the OpenSearch service
   */
  public PercolatorsOpenSearchHandler(final OpenSearchService oss) {
    this.oss = oss;
  }
  
  /**
   * Registrates a given percolator query.
   *
   * <p>
   * The query is stored in the percolator type field '_percolator_query' of the
   * related index. The index must exist and its mapping must contain that field
   * with the type 'percolator'.
   * </p>
   * 
   * @param percolator the percolator query
   * @param queryBuilder the OpenSearch query builder
   * @return true if the percolator query was registered, otherwise false
   */
  public boolean registerPercolator(final Percolator percolator, 
      final QueryBuilder queryBuilder) {
    LOGGER.info("registerPercolator percolator={}, queryBuilder={}", 
        percolator, queryBuilder);
    try {
      // A missing index gives false without an error log, unlike a wrong mapping below.
      if (!oss.existsIndex(percolator.getIndex())) {
        LOGGER.info("Must not register the percolator query, "
            + "because the related index '{}' does not exist.", 
            percolator.getIndex());
        return false;
      }

      final Map<String,String> currentFieldTypeMapping 
          = oss.getFieldsTypeMapping(percolator.getIndex());
      // The type is compared ignoring case; a missing field or any other type refuses
      // registration.
      if (!currentFieldTypeMapping.containsKey("_percolator_query") || 
          !"percolator".equalsIgnoreCase(currentFieldTypeMapping.get("_percolator_query"))) {
        LOGGER.error("Could not register the percolator query, "
            + "because the mapping of the percolator type field '_percolator_query' is missing "
            + "or is not of type 'percolator' in the related index '"
            +percolator.getIndex()+"'.");
        return false;
      }

      // The percolator UID as document ID means registering the same percolator again overwrites
      // the stored query, hence create/update in the logs. IMMEDIATE refresh makes it searchable
      // when this call returns.
      final IndexRequest req = new IndexRequest().index(percolator.getIndex())
          .id(percolator.getUID())
          .source(XContentFactory.jsonBuilder()
              .startObject()
              .field("_percolator_query", queryBuilder)
              .endObject())
              .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

      final IndexResponse indexResponse = oss.getClient().index(req, RequestOptions.DEFAULT);
      LOGGER.info("indexResponse:{}", indexResponse);

      // The response content is only logged; any returned response counts as success.
      return true;
    } catch (IOException | OpenSearchException ex) {
      LOGGER.error("Failed to create/update the percolator query of index '"+percolator.getIndex()
          +"' due to an OpenSearch error.", ex);
    } catch (Exception ex) {
      LOGGER.error("Failed to create/update the percolator query of index '"+percolator.getIndex()
          +"'.", ex);
    }
    return false;
  }

  void deletePercolators(final Set<Percolator> percolatorsToDelete) throws OpenSearchRelatedException {
    LOGGER.info("deletePercolators percolatorsToDelete={}", percolatorsToDelete);

    if (percolatorsToDelete == null || percolatorsToDelete.isEmpty()) {
      return;
    }

    try {
      final RestHighLevelClient osClient = oss.getClient();
      // All deletes go into one bulk request with a 60-second timeout; per-item failures are only
      // logged, while transport errors become OpenSearchRelatedException.
      final BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
      for (final Percolator percolatorToDelete : percolatorsToDelete) {
        bulkRequest.add(new DeleteRequest()
            .index(percolatorToDelete.getIndex())
            .id(percolatorToDelete.getUID()));
      }
      final BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
      LOGGER.info("Percolators deleted: {}, with failures: {}",
          bulkRequest.numberOfActions(), bulkResponse.hasFailures());
    } catch (IOException ex) {
      throw new OpenSearchRelatedException(ex);
    } catch (OpenSearchException ex) {
      throw new OpenSearchRelatedException(ex);
    }
  }

  Set<Percolator> getPercolatorsFromIndex(final String index) {
    LOGGER.info("getPercolatorsFromIndex index={}", index);

    final Set<Percolator> result = new HashSet<>();

    try {
      // The exists query matches only documents that carry a stored percolator query; size(100)
      // sets the hits per request, and the callback runs for each hit that oss.search delivers.
      final SearchRequest searchRequest = new SearchRequest()
          .indices(index)
          .source(new SearchSourceBuilder()
              .size(100)
              .query(QueryBuilders.existsQuery("_percolator_query")));
      
      oss.search(searchRequest, searchHit -> {
        final String indexName = searchHit.getIndex();
        // Hits report the concrete index, so it is mapped back to its alias where one exists and
        // used as is otherwise.
        final String indexAliasName = oss.aliasFromBpcIndexName(indexName);
        final String percolatorUID = searchHit.getId();
        
        result.add(new PercolatorImpl(indexAliasName != null ? indexAliasName : indexName, 
            percolatorUID));
      });
    } catch (OpenSearchIndexNotFoundException ex) {
      LOGGER.warn("Evaluate percolator IDs ... the OpenSearch "
          + "index does not exist: {}", index);
    } catch (Exception ex) {
      LOGGER.error("Evaluate percolator IDs .... failed to get the percolator "
          + "of the index: "+index, ex);
    }
    
    return result;
  }

  List<Object> getContentOfNewOrUpdatedDatabaseIDs(final String index, 
      final Set<String> newOrUpdatedDatabaseIDs) throws OpenSearchRelatedException {
    LOGGER.info("getContentOfNewOrUpdatedDatabaseIDs index={}, newOrUpdatedDatabaseIDs=...", 
        index);

    final List<Object> dataList = new ArrayList<>();

    if (newOrUpdatedDatabaseIDs != null && !newOrUpdatedDatabaseIDs.isEmpty()) {
      // refresh(true) makes the reads see writes not yet refreshed in the index.
      final MultiGetRequest req = new MultiGetRequest().refresh(true);
      // Get the replicated data
      for (final String databaseID : newOrUpdatedDatabaseIDs) {
        req.add(index, databaseID);
      }
      
      final MultiGetResponse multiGetResponse = oss.mget(req, RequestOptions.DEFAULT);
      for (final MultiGetItemResponse response : multiGetResponse.getResponses()) {
        // Results come back in request order; getResponse() is null for an item that failed, so a
        // failed item fails the whole read.
        if (response.isFailed()) {
          throw new OpenSearchRelatedException(response.getFailure().getFailure());
        }
        dataList.add(response.getResponse().getSource());
      }
    }

    return dataList;
  }
}
