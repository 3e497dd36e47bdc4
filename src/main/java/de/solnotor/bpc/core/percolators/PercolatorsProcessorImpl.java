/*
 * Records which documents were written to or deleted from one OpenSearch index (matched by the
 * given name or any index behind it as an alias), then finds the stored percolator queries that
 * match each such document. Bulk and single index responses sort document IDs into new (version 1)
 * or updated (version above 1), and deletions are added as sets. All three groups share one limit:
 * when a keep call finds the summed counters above it, all three lists are set to null and both
 * process methods do nothing. After collecting, process() and processForDeleted() are each meant
 * to run once; they run one percolate search per ID through a single multi-search and group the
 * IDs by matching percolator.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorRelatedDatabaseIDs;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkItemResponse;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.MultiSearchRequest;
import org.opensearch.action.search.MultiSearchResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

public class PercolatorsProcessorImpl implements PercolatorsProcessor {
	
	private static final Logger LOGGER = LogManager.getLogger(PercolatorsProcessorImpl.class);
	
	private static final long DEFAULT_MAX_NUMBER_OF_PROCESSABLE_DATABASE_IDS = 5000;
	
	
	private final OpenSearchService oss;
	private final String osIndex;
	/**
	 * Concrete index names resolved from the alias at construction, so responses that report the
	 * real index instead of the alias name still count.
	 */
	private final Set<String> realIndexNames;
	private final Set<Percolator> percolators;
	
	/**
	 * Total of new, updated and deleted IDs above which collection stops; starts at 5000 and can
	 * be changed by the setter.
	 */
	private long maxNumberOfProcessableDatabaseIDs;
	
	/**
	 * Result of processing: each matching percolator with the IDs it matched, filled by
	 * processDatabaseIDs and returned as-is by the getter.
	 */
	private final Map<Percolator, PercolatorRelatedDatabaseIDs> percolatorsAndTheirRelatedDatabaseIDs;
	
	/**
	 * Guards process() so the new and updated IDs are percolated only once;
	 * deletedAlreadyProcessed does the same for processForDeleted().
	 */
	private boolean newAndUpdatedAlreadyProcessed;
	/**
	 * Set to null together with the other two lists once the limit is exceeded; the counters keep
	 * growing afterwards, so hasData and the count getters still report totals.
	 */
	private List<String> newDatabaseIDs;
	private long numberOfNewDatabaseIDs;
	
	private List<String> updatedDatabaseIDs;
	private long numberOfUpdatedDatabaseIDs;
	
	private boolean deletedAlreadyProcessed;
	private List<String> deletedDatabaseIDs;
	private long numberOfDeletedDatabaseIDs;
	
	
	public PercolatorsProcessorImpl(final OpenSearchService oss, final String osIndex, final Set<Percolator> percolators) throws OpenSearchRelatedException {
		super();
		this.oss = oss;
		this.osIndex = osIndex;
		this.realIndexNames = oss.getIndexNamesWithAlias(osIndex);
		this.percolators = percolators;
		this.maxNumberOfProcessableDatabaseIDs = DEFAULT_MAX_NUMBER_OF_PROCESSABLE_DATABASE_IDS;
		
		this.percolatorsAndTheirRelatedDatabaseIDs = new HashMap<>();
		
		this.newAndUpdatedAlreadyProcessed = false;
		this.newDatabaseIDs = new ArrayList<>();
		this.numberOfNewDatabaseIDs = 0;
		this.updatedDatabaseIDs = new ArrayList<>();
		this.numberOfUpdatedDatabaseIDs = 0;
		

		this.deletedAlreadyProcessed = false;
		this.deletedDatabaseIDs = new ArrayList<>();
		this.numberOfDeletedDatabaseIDs = 0;
	}
	
	
	@Override
	public boolean existSomePercolators() {
		return !percolators.isEmpty();
	}
	
	
	@Override
	public boolean hasData() {
		// Based on the counters rather than the lists, so this stays true after the lists were
		// dropped for exceeding the limit.
		return (numberOfNewDatabaseIDs > 0 ||
				numberOfUpdatedDatabaseIDs > 0 ||
				numberOfDeletedDatabaseIDs > 0);
	}
	

	@Override
	public Set<Percolator> getAllPercolators() {
		return percolators;
	}


	@Override
	public void setMaxNumberOfProcessableDatabaseIDs(long maxNumberOfProcessableDatabaseIDs) {
		this.maxNumberOfProcessableDatabaseIDs = maxNumberOfProcessableDatabaseIDs;
	}
	
	@Override
	public long getNumberOfNewAndUpdatedDatabaseIDs() {
		return numberOfNewDatabaseIDs + numberOfUpdatedDatabaseIDs;
	}
	

	@Override
	public long getNumberOfNewDatabaseIDs() {
		return this.numberOfNewDatabaseIDs;
	}
	
	
	@Override
	public List<String> getNewDatabaseIDs() {
		return this.newDatabaseIDs;
	}
	
	
	@Override
	public long getNumberOfUpdatedDatabaseIDs() {
		return this.numberOfUpdatedDatabaseIDs;
	}
	
	
	@Override
	public List<String> getUpdatedDatabaseIDs() {
		return this.updatedDatabaseIDs;
	}

	
	@Override
	public long getNumberOfDeletedDatabaseIDs() {
		return this.numberOfDeletedDatabaseIDs;
	}
	
	
	@Override
	public List<String> getDeletedDatabaseIDs() {
		return this.deletedDatabaseIDs;
	}

	
	@Override
	public boolean hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor() {
		// All three counters are summed against one limit. With the default of 5000, 3000 new plus
		// 2001 updated gives 5001, so the result is true even with no deletions. Once the lists were
		// dropped it stays true, even if the limit is raised later.
		if (newDatabaseIDs == null || (numberOfNewDatabaseIDs + numberOfUpdatedDatabaseIDs + numberOfDeletedDatabaseIDs) > maxNumberOfProcessableDatabaseIDs) {
			return true;
		}
		else {
			return false;
		}
	}
		
	/**
	 * IMPORTANT:
	 * 
	 * Must be called after checks by {@link #hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()}.
	 * 
	 */
	private void resetDueToTooManyDatabaseIDsToGetThePercolatorsFor() {
		// A null newDatabaseIDs is what hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor tests
		// for, so from here on every later check reports too many.
		this.newDatabaseIDs = null;
		this.updatedDatabaseIDs = null;
		this.deletedDatabaseIDs = null;
    }
	

	@NotNull
	@Override
	public Map<Percolator, PercolatorRelatedDatabaseIDs> getPercolatorsAndTheirRelatedDatabaseIDs() {
		return percolatorsAndTheirRelatedDatabaseIDs;
	}
	
	@Override
	public void keepDeletedDatabaseIDs(Set<String> databaseIDs) {
		LOGGER.info("keepDeletedDatabaseIDs databaseIDs=...");
		
		if (databaseIDs == null) {
			return;
		}
		
		if (!existSomePercolators()) {
			// Nothing to do.
			return;
		}
		
		// The counter rises before the limit check in keepAsDeletedDatabaseIDs, so this set
		// already counts: with 4990 new IDs and 20 deleted, the total is 5010 and the lists are
		// dropped instead of storing the 20.
		numberOfDeletedDatabaseIDs += databaseIDs.size();
		keepAsDeletedDatabaseIDs(databaseIDs);
	}
	
	
	@Override
	public void keepDatabaseIDsFromBulkResponse(BulkResponse bulkResponse) {
		LOGGER.info("keepDatabaseIDsFromBulkResponse bulkResponse=...");
		
		if (bulkResponse == null) {
			return;
		}
		
		if (!existSomePercolators()) {
			// Nothing to do.
			return;
		}
		
		for (BulkItemResponse bulkItemResponse : bulkResponse) {
			if (!bulkItemResponse.isFailed()) {
				String index = bulkItemResponse.getIndex();
				String databaseId = bulkItemResponse.getId();
				
				// Items for other indices are skipped without being counted.
				if (!osIndex.equals(index) && !realIndexNames.contains(index)) {
					continue;
				}
				
				// OpenSearch gives a document version 1 when it is first created and raises it on
				// each overwrite, so an ID written for the second time (version 2) counts as
				// updated.
				if (bulkItemResponse.getVersion() > 1) {
					// Updated database ID.
					numberOfUpdatedDatabaseIDs++;
					keepAsUpdatedDatabaseId(databaseId);
				}
				else {
					// New database ID.
					numberOfNewDatabaseIDs++;
					keepAsNewDatabaseId(databaseId);
				}
			}
		}
	}
	

	@Override
	public void keepDatabaseIDFromIndexResponse(IndexResponse indexResponse) {
		// The log text names the bulk method although this handles a single index response.
		LOGGER.info("keepDatabaseIDsFromBulkResponse indexResponse=...");
		
		if (indexResponse == null) {
			return;
		}
		
		if (!existSomePercolators()) {
			// Nothing to do.
			return;
		}
		
		String index = indexResponse.getIndex();
		String databaseId = indexResponse.getId();
		
		// Same index filter as for bulk items: a response for another index is ignored and not
		// counted.
		if (!osIndex.equals(index) && !realIndexNames.contains(index)) {
			return;
		}
		
		if (indexResponse.getVersion() > 1) {
			// Updated database ID.
			numberOfUpdatedDatabaseIDs++;
			keepAsUpdatedDatabaseId(databaseId);
		}
		else {
			// New database ID.
			numberOfNewDatabaseIDs++;
			keepAsNewDatabaseId(databaseId);
		}
	}
	
	
	private void keepAsDeletedDatabaseIDs(Set<String> databaseIDs) {
		if (databaseIDs == null) {
			return;
		}
		
		// A null list means the limit was already exceeded and all lists were dropped, so there is
		// nothing to add to.
		if (deletedDatabaseIDs == null) {
			return;
		}
		
		if (hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
			resetDueToTooManyDatabaseIDsToGetThePercolatorsFor();
		}
		else {
			deletedDatabaseIDs.addAll(databaseIDs);
		}
	}
	
	
	private void keepAsUpdatedDatabaseId(String databaseId) {
		if (databaseId == null) {
			return;
		}
		
		if (updatedDatabaseIDs == null) {
			return;
		}
		
		// The caller has already raised the counter for this ID, so the check includes it; when it
		// exceeds the limit the ID is not stored and all lists are dropped.
		if (hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
			resetDueToTooManyDatabaseIDsToGetThePercolatorsFor();
		}
		else {
			this.updatedDatabaseIDs.add(databaseId);
		}
    }

	
	private void keepAsNewDatabaseId(String databaseId) {
		if (databaseId == null) {
			return;
		}
		
		if (newDatabaseIDs == null) {
			return;
		}
		
		if (hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
			resetDueToTooManyDatabaseIDsToGetThePercolatorsFor();
		}
		else {
			this.newDatabaseIDs.add(databaseId);
		}
	}
	
	@Override
	public void process() throws OpenSearchRelatedException {
		LOGGER.info("process");
		
		// Checked before the once-only flag, so a call while over the limit does not set the flag.
		if (hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
			return;
		}
			
		if (this.newAndUpdatedAlreadyProcessed) {
			LOGGER.warn("process() can only be called once!");
			return;
		}
		
		this.newAndUpdatedAlreadyProcessed = true;
		
		List<String> newAndUpdatedDatabaseIDs = new ArrayList<>();
		// New IDs come first, then updated ones; both are percolated in the same mode, so the
		// result does not tell them apart.
		newAndUpdatedDatabaseIDs.addAll(newDatabaseIDs);
		newAndUpdatedDatabaseIDs.addAll(updatedDatabaseIDs);
		
		processDatabaseIDs(newAndUpdatedDatabaseIDs, ProcessingMode.ForNewOrUpdatedDatabaseIDs);
	}
	
	
	@Override
	public void processForDeleted() throws OpenSearchRelatedException {
		LOGGER.info("processForDeleted");
		
		if (hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
			return;
		}
			
		if (this.deletedAlreadyProcessed) {
			LOGGER.warn("processForDeleted() can only be called once!");
			return;
		}
		
		this.deletedAlreadyProcessed = true;
		
		processDatabaseIDs(deletedDatabaseIDs, ProcessingMode.ForDeletedDatabaseIDs);
	}
	
	
	private enum ProcessingMode {
		ForNewOrUpdatedDatabaseIDs,
		ForDeletedDatabaseIDs;
	}
	
	
	/**
	 * Sends one percolate search per ID in a single multi-search, then reads each response and its
	 * further scroll pages, adding the ID to every valid matching percolator in the mode's group.
	 */
	private void processDatabaseIDs(List<String> dbIDs, ProcessingMode processingMode) throws OpenSearchRelatedException {
		LOGGER.info("processDatabaseIDs dbIDs=..., processingMode={}", processingMode);
		
		if (!existSomePercolators()) {
			LOGGER.info("No percolators found, means nothing to do.");
			return;
		}
		
		if (hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
			LOGGER.info("Received too many database IDs in general to get the percolators for. Caller must force a reload to get up to date data.");
			return;
		}
		
		if (dbIDs.isEmpty()) {
			LOGGER.info("No database IDs given, means nothing to do.");
			return;
		}
		
		LOGGER.info("Processing number of database IDs: {}", dbIDs.size());
		
		try {
			RestHighLevelClient osClient = oss.getClient();
			
			MultiSearchRequest multiPercolatorsSearchRequest = prepareMultiPercolateSearchRequest(osIndex, dbIDs);
			
			MultiSearchResponse multiPercolateSearchResponse = osClient.msearch(multiPercolatorsSearchRequest, RequestOptions.DEFAULT);
			
			MultiSearchResponse.Item[] items = multiPercolateSearchResponse.getResponses();
			
			// Responses come back in request order, and the requests were added in dbIDs order, so
			// items[i] belongs to dbIDs.get(i).
			for (int i = 0; i < dbIDs.size(); i++) {
				
				final String processedID = dbIDs.get(i);
				
				SearchResponse searchResponse = items[i].getResponse();
				
				if (items[i].isFailure()) {
					// A failed item ends the whole run with an exception; IDs handled before it
					// stay in the result map.
					throw new OpenSearchRelatedException(items[i].getFailure());
				}
				
				if (searchResponse != null) {
					
					if (searchResponse.getHits().getTotalHits().value > 0) {
						
						do {
							for (SearchHit hit : searchResponse.getHits().getHits()) {
								
								final String matchedPercolatorUID = hit.getId();
								// The map lookup depends on Percolator equals and hashCode, so
								// hits with the same ID from different pages or different
								// documents share one entry.
								final Percolator percolator = new PercolatorImpl(osIndex,matchedPercolatorUID);
								
								// Hits that do not form a valid percolator are skipped and never
								// reach the map.
								if (percolator.isValid()) {
									
									PercolatorRelatedDatabaseIDs ids = percolatorsAndTheirRelatedDatabaseIDs.get(percolator);
									
									if (ids == null) {
										ids = new PercolatorRelatedDatabaseIDsImpl();
										percolatorsAndTheirRelatedDatabaseIDs.put(percolator, ids);
									}
									
									if (processingMode == ProcessingMode.ForDeletedDatabaseIDs) {
										ids.keepAsDeletedDatabaseId(processedID);
									}
									else if (processingMode == ProcessingMode.ForNewOrUpdatedDatabaseIDs) {
										ids.keepAsNewOrUpdatedDatabaseId(processedID);
									}
								}
							}
							
							// Each page renews the scroll context for another 60 seconds; the loop
							// stops when no scroll ID is returned or a page has no hits.
							if (searchResponse.getScrollId() != null) {
								SearchScrollRequest scrollRequest = new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(60000));
								searchResponse = osClient.scroll(scrollRequest, RequestOptions.DEFAULT);
							}
							else {
								searchResponse = null;
							}
						}
						while (searchResponse != null && searchResponse.getHits().getHits().length != 0);
						
						// Receives the last response of the loop, which is null when the final
						// page carried no scroll ID, or the empty page that ended the scroll.
						oss.releaseScrollId(searchResponse);
					}
				}
			}
		}
		catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		}
		catch (OpenSearchException ex) {
			throw new OpenSearchRelatedException(ex);
		}
	}
	
	
	private static MultiSearchRequest prepareMultiPercolateSearchRequest(String osIndex, List<String> ids) {
		LOGGER.debug("prepareMultiPercolateSearch osIndex={}, ids=...", osIndex);
		
		MultiSearchRequest multiSearchRequests = new MultiSearchRequest();
		
		for (String id : ids) {
			
			final QueryBuilder pQuery = percolateQuery(osIndex,"_percolator_query",id);
			
			// At most 100 matching percolators come per page, so more matches are fetched through
			// the scroll loop in processDatabaseIDs; the constant score query gives every hit the
			// same score.
			final SearchRequest sr = new SearchRequest()
					.indices(osIndex)
					.source(
							new SearchSourceBuilder()
									.size(100)
							.query( QueryBuilders.constantScoreQuery(pQuery) ))
					.scroll(new TimeValue(60000));
			
			multiSearchRequests.add(sr);
		}
		
		return multiSearchRequests;
	}

	
	/**
	 * Builds a percolate query as raw JSON that makes OpenSearch load the stored document with the
	 * given ID from the index and run the percolator queries kept in the given field against it.
	 */
	private static QueryBuilder percolateQuery(String index, String field, String documentId) {
		
	    final String json = """
			{
			  "percolate": {
			    "index": "$$index$$",
			    "field": "$$field$$",
			    "id": "$$documentId$$"
			  }
			}
			""";
		
	    // The three placeholders are filled by plain text replacement, and the wrapper query
	    // passes the resulting JSON on unchanged.
	    return QueryBuilders.wrapperQuery(
	    				json
	    				.replace("$$index$$",index)
	    				.replace("$$field$$",field)
	    				.replace("$$documentId$$",documentId)
	    			);
	}

}
