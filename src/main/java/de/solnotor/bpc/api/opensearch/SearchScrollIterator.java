/*
 * Pages through a scrolled OpenSearch search lazily. The constructor runs the first search and
 * holds its page. hasNext fetches the following page by scroll id only after next has handed out
 * the current one, and an empty page ends the iteration. currentPage and scrollId are the state
 * shared by these steps. Callers should close the iterator, e.g. with try-with-resources, so the
 * scroll id is released even when they stop early.
 */
package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.lucene.search.TotalHits;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.search.SearchHits;

/**
 * Iterates over the pages of a scrolled search; each element is the hits of one page.
 * Closing releases the scroll context.
 */
public class SearchScrollIterator implements Iterator<SearchHits>, AutoCloseable {

    /**
     * Sent again with every scroll call, so the context only has to live one minute between two
     * pages, not for the whole iteration.
     */
    private static final TimeValue KEEP_ALIVE = TimeValue.timeValueMinutes(1);

    private final OpenSearchService oss;
    private final long totalHitsCount;
    private String scrollId;
    /**
     * The page not yet handed out by next; null means the next hasNext must fetch one.
     */
    private SearchResponse currentPage;

    /**
     * Runs the first search. The request gets a scroll keep-alive if it has none, and counts
     * the total hits exactly.
     */
    public SearchScrollIterator(OpenSearchService oss, SearchRequest searchRequest)
            throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        this.oss = oss;
        if (searchRequest.scroll() == null) {
            searchRequest.scroll(KEEP_ALIVE);
        }
        if (searchRequest.source() != null) {
            // Without exact tracking the search may report only a lower bound; a request without a
            // source is left unchanged.
            searchRequest.source().trackTotalHits(true);
        }
        this.currentPage = oss.search(searchRequest, RequestOptions.DEFAULT);
        this.scrollId = this.currentPage.getScrollId();
        TotalHits totalHits = this.currentPage.getHits().getTotalHits();
        // A response without total hits counts as 0.
        this.totalHitsCount = totalHits == null ? 0 : totalHits.value;
    }

    public long getTotalHitsCount() {
        return totalHitsCount;
    }

    @Override
    public boolean hasNext() {
        // Fetches only after next has taken the page, so calling hasNext twice does not skip a
        // page; after close scrollId is null and nothing is fetched.
        if (this.currentPage == null && this.scrollId != null) {
            try {
                this.currentPage = this.oss.getClient().scroll(new SearchScrollRequest(this.scrollId).scroll(KEEP_ALIVE), RequestOptions.DEFAULT);
                this.scrollId = this.currentPage.getScrollId();
            } catch (IOException ex) {
                // hasNext cannot throw checked exceptions, so the IOException is wrapped.
                throw new UncheckedIOException(ex);
            }
        }
        // An empty page stays in currentPage, so later calls keep returning false without another
        // request.
        return this.currentPage != null && this.currentPage.getHits().getHits().length > 0;
    }

    @Override
    public SearchHits next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        SearchHits hits = this.currentPage.getHits();
        // Marks the page as taken so the next hasNext loads the following one.
        this.currentPage = null;
        return hits;
    }

    @Override
    public void close() {
        if (this.scrollId != null) {
            this.oss.releaseScrollId(this.scrollId);
            // Cleared so a second close releases nothing.
            this.scrollId = null;
        }
        this.currentPage = null;
    }
}
