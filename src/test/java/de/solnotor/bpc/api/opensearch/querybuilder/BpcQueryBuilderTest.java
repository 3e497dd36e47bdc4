/*
 * Checks, against the test program's OpenSearch node, that filters given as a JSON array select
 * the expected documents. Before all tests, four documents are indexed once into their own index
 * with an explicit mapping. Each assertion builds a bool filter query from one filter array, runs
 * it and compares the set of hit ids. The mapping is read back from the node, so the builder sees
 * the field types and subfields as OpenSearch stored them.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

class BpcQueryBuilderTest {

    private static final String INDEX = "querybuilder-test";
    private static OpenSearchService openSearchService;
    private static BpcIndexMapping mapping;

    @BeforeAll
    static void indexDocuments() throws Exception {
        openSearchService = TestProgram.service(OpenSearchService.class);
        openSearchService.createIndex(INDEX, Map.of());
        // The mapping is set before indexing so name is text with a keyword subfield named raw,
        // which the "source":"raw" filters use, and flag is an integer.
        openSearchService.updateIndexMapping(INDEX, Map.of("properties", Map.of(
                "name", Map.of("type", "text", "fields", Map.of("raw", Map.of("type", "keyword"))),
                "amount", Map.of("type", "long"),
                "active", Map.of("type", "boolean"),
                "flag", Map.of("type", "integer"))));
        BulkRequest bulk = new BulkRequest();
        bulk.add(new IndexRequest(INDEX).id("1").source(Map.of("name", "Alpha Beta", "amount", 5, "active", true, "flag", 1)));
        bulk.add(new IndexRequest(INDEX).id("2").source(Map.of("name", "Gamma", "amount", 15, "active", false, "flag", 0)));
        bulk.add(new IndexRequest(INDEX).id("3").source(Map.of("name", "alphabet", "amount", 25, "active", true, "flag", 0)));
        // Document 4 has no name, which the "!" filter and the inverted name filters rely on.
        bulk.add(new IndexRequest(INDEX).id("4").source(Map.of("amount", 35, "active", false, "flag", 1)));
        openSearchService.bulk(bulk, RequestOptions.DEFAULT);
        // Refreshing makes the bulk-indexed documents visible to search; without it the queries
        // could find nothing.
        openSearchService.refreshIndices(INDEX);
        mapping = new BpcIndexMapping(openSearchService.getMapping(INDEX));
    }

    private static Set<String> hits(String filtersAsJsonArray) throws Exception {
        SearchRequest request = new SearchRequest(INDEX).source(new SearchSourceBuilder()
                .query(new BpcQueryBuilder().addQueriesForFilters(filtersAsJsonArray, mapping, "Europe/Berlin").buildAsBoolFilterQuery()));
        // A sorted set keeps failure messages stable; Set.equals ignores order either way.
        Set<String> ids = new TreeSet<>();
        for (SearchHit hit : openSearchService.search(request, RequestOptions.DEFAULT).getHits()) {
            ids.add(hit.getId());
        }
        return ids;
    }

    @Test
    void filtersSelectTheMatchingDocuments() throws Exception {
        // With =*, "alpha" is expected to match "Alpha Beta" and "alphabet" whatever their case,
        // but not Gamma.
        assertEquals(Set.of("1", "3"), hits("[{\"property\":\"name\",\"operator\":\"=*\",\"value\":\"alpha\"}]"));
        // invert gives the complement, which includes document 4 that has no name at all.
        assertEquals(Set.of("2", "4"), hits("[{\"property\":\"name\",\"operator\":\"=*\",\"value\":\"alpha\",\"invert\":true}]"));
        // Amount is compared as a number, so 25 and 35 exceed 20; as text, "5" would also sort
        // after "20".
        assertEquals(Set.of("3", "4"), hits("[{\"property\":\"amount\",\"operator\":\">\",\"value\":\"20\"}]"));
        // The token "yes" is expected to count as true on the boolean field.
        assertEquals(Set.of("1", "3"), hits("[{\"property\":\"active\",\"operator\":\"=\",\"value\":\"yes\"}]"));
        // Array values are alternatives and separate filters must all hold: gamma or alpha*
        // matches 1, 2 and 3, and an amount below 20 leaves 1 and 2.
        assertEquals(Set.of("1", "2"), hits("[{\"property\":\"name\",\"operator\":\"=\",\"value\":[\"gamma\",\"alpha*\"]},{\"property\":\"amount\",\"operator\":\"<\",\"value\":\"20\"}]"));
    }

    @Test
    void specialValuesAndSubfields() throws Exception {
        // "!" finds documents without the field
        assertEquals(Set.of("4"), hits("[{\"property\":\"name\",\"operator\":\"=\",\"value\":\"!\"}]"));
        // a full set of false tokens on a numeric field finds the zeros
        String falseTokens = json(new String[] {"false", "0", "nein", "no", "off"});
        // The five false tokens together on the integer field are expected to select flag 0,
        // documents 2 and 3.
        assertEquals(Set.of("2", "3"), hits("[{\"property\":\"flag\",\"operator\":\"=\",\"value\":" + falseTokens + "}]"));
        // inverted, it finds the ones
        assertEquals(Set.of("1", "4"), hits("[{\"property\":\"flag\",\"operator\":\"=\",\"value\":" + falseTokens + ",\"invert\":true}]"));
        // the raw subfield keeps the case of the value
        assertEquals(Set.of("2"), hits("[{\"property\":\"name\",\"source\":\"raw\",\"operator\":\"=\",\"value\":\"Gamma\"}]"));
        // The keyword subfield keeps the exact case, so lowercase "gamma" finds nothing.
        assertEquals(Set.of(), hits("[{\"property\":\"name\",\"source\":\"raw\",\"operator\":\"=\",\"value\":\"gamma\"}]"));
    }

    private static String json(String[] values) {
        // Quotes each token without escaping, which suits these plain tokens, e.g. ["false","0"];
        // an empty input gives "[]".
        return Arrays.stream(values).map(v -> "\"" + v + "\"").reduce((a, b) -> a + "," + b).map(s -> "[" + s + "]").orElse("[]");
    }
}
