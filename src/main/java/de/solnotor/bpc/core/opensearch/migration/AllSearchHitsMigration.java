package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.SearchScrollIterator;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * A migration that reads every document of the old index, lets the subclass turn each hit into
 * index requests for the new index and writes them page by page in bulk requests.
 */
public abstract class AllSearchHitsMigration extends Migration {

    private static final Logger LOGGER = LogManager.getLogger(AllSearchHitsMigration.class);

    /**
     * Hits per scroll page. Each page becomes one bulk request, which can exceed 1000 actions when
     * a hit yields several requests.
     */
    private static final int PAGE_SIZE = 1000;

    private final int newModelVersion;

    protected AllSearchHitsMigration(final OpenSearchService oss, final int newModelVersion) {
        super(oss);
        this.newModelVersion = newModelVersion;
    }

    /**
     * @return the model version of the index after this migration
     */
    public int getNewModelVersion() {
        return newModelVersion;
    }

    /**
     * Creates the new index, fills it from all hits of the old index, sets the new model version,
     * moves the alias to the new index and closes the old one.
     */
    public void migrate(final IndexToMigrate oldIndex, final IndexToMigrate newIndex) throws IndexMigrationException {
        migrate(oldIndex, newIndex, this.newModelVersion, osClient -> migrateAllSearchHits(osClient, oldIndex, newIndex));
    }

    /**
     * @return the index requests (into the new index) that the hit of the old index becomes
     */
    public abstract List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit);

    private void migrateAllSearchHits(final RestHighLevelClient osClient, final IndexToMigrate oldIndex, final IndexToMigrate newIndex) throws OpenSearchRelatedException {
        SearchRequest searchRequest = new SearchRequest(oldIndex.getName())
                .source(new SearchSourceBuilder().query(QueryBuilders.matchAllQuery()).size(PAGE_SIZE));
        // Counts hits read, including hits that produce no index request, not documents written.
        long migratedHits = 0;
        // The try-with-resources closes the scroll even when a page fails.
        try (SearchScrollIterator iterator = new SearchScrollIterator(getOpenSearchService(), searchRequest)) {
            while (iterator.hasNext()) {
                BulkRequest bulkRequest = new BulkRequest();
                for (SearchHit hit : iterator.next()) {
                    for (IndexRequest indexRequest : migrateSearchHit(osClient, oldIndex, newIndex, hit)) {
                        bulkRequest.add(indexRequest);
                    }
                    migratedHits++;
                }
                // Skipped because a bulk request without actions fails validation in the client.
                if (bulkRequest.numberOfActions() == 0) {
                    continue;
                }
                BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                // Any failed item aborts the migration. Pages written before it stay in the new
                // index.
                if (bulkResponse.hasFailures()) {
                    throw new OpenSearchRelatedException(new IllegalStateException(bulkResponse.buildFailureMessage()));
                }
            }
        } catch (OpenSearchIndexNotFoundException | IOException ex) {
            // Wrapped so the callback throws only OpenSearchRelatedException.
            throw new OpenSearchRelatedException(ex);
        }
        LOGGER.info("Migrated {} documents from '{}' to '{}'", migratedHits, oldIndex.getName(), newIndex.getName());
    }
}
