/*
 * Tests the percolators manager. A frontend session registers a query for an index that has a
 * percolator field. After data is written, the written documents are percolated against the stored
 * queries and each hit is sent as a message. For this server's sessions, the hit message is posted
 * as an OSGi event on the plugin message topic, which hitMessages captures. For another server's
 * session, the message goes over the plugin websocket to that server, here a SecondServer. The
 * tests also check that percolators of ended sessions are dropped, that invalid registrations are
 * refused, and that failed items are reported as errors. Each test creates its own "tplugin-"
 * index and deletes the concrete index behind it in finally.
 */
package de.solnotor.bpc.core.percolators;

import static de.solnotor.bpc.core.opensearch.plugin.SecondServer.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.Http;
import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.opensearch.plugin.SecondServer;
import de.solnotor.bpc.opensearch.plugin.websocket.message.WebsocketMessageForFrontendSession;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.osgi.service.event.Event;

class PercolatorsManagerTest {

    /**
     * The "_percolator_query" field of type percolator stores the registered queries. "city" is a
     * keyword, so a term query for "Berlin" matches only that exact value.
     */
    private static final Map<String, Object> MAPPING = Map.of("properties",
            Map.of("_percolator_query", Map.of("type", "percolator"), "city", Map.of("type", "keyword")));

    @Test
    void aSessionIsInformedOfMatchingDataUntilItEnds() throws Exception {
        PercolatorsManager percolatorsManager = TestProgram.service(PercolatorsManager.class);
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        String index = "tplugin-percolate";
        // The name given is resolved later with getIndexNamesWithAlias to find the concrete index
        // to delete.
        oss.createIndex(index, Map.of(), MAPPING);
        Http user = new Http();
        // Signing in creates a session; its cookie value is the session id that percolators are
        // registered under.
        assertEquals(200, user.signIn("loggers/levels/valid", "admin", "admin").statusCode());
        String sessionId = sessionId(user);
        BlockingQueue<Map<String, Object>> hits = new LinkedBlockingQueue<>();
        EventRegistration eventRegistration = hitMessages(hits);
        try {
            // "grid" and "berlin" come back in the hit message as componentId and customId.
            assertTrue(percolatorsManager.registerPercolator(sessionId, "grid", "berlin", oss, index, QueryBuilders.termQuery("city", "Berlin")));

            BulkResponse bulk = oss.bulk(new BulkRequest()
                    .add(new IndexRequest(index).id("1").source(Map.of("city", "Berlin")))
                    .add(new IndexRequest(index).id("2").source(Map.of("city", "Hamburg"))), RequestOptions.DEFAULT);
            // Of the two bulk rows, only id 1 (Berlin) matches the term query, so the hit reports
            // a dataCount of 1.
            percolatorsManager.informClientsAboutReplicatedData(oss, index, bulk);
            Map<String, Object> hit = hits.poll(30, TimeUnit.SECONDS);
            assertEquals(sessionId, hit.get("sessionId"));
            // Hits of this server's sessions are sent with this server's UUID.
            assertEquals(TestProgram.service(CoreBundleConfiguration.class).getServerUUID(), hit.get("serverUUID"));
            Map<?, ?> data = (Map<?, ?>) hit.get("properties");
            assertEquals("de/solnotor/bpc/core/ReplicationService/dataLoaded", hit.get("topic"));
            assertEquals(List.of("grid", "berlin", 1), List.of(data.get("componentId"), data.get("customId"), data.get("dataCount")));

            // An updated row that left the query is reported as obsolete.
            IndexResponse moved = oss.index(new IndexRequest(index).id("1").source(Map.of("city", "Munich")), RequestOptions.DEFAULT);
            percolatorsManager.informClientsAboutSingleIndexData(oss, index, moved);
            data = (Map<?, ?>) hits.poll(30, TimeUnit.SECONDS).get("properties");
            assertEquals(List.of(0, List.of("1")), List.of(data.get("dataCount"), data.get("obsoleteIDs")));

            // The session ends: the identity provider drops it, and the next request with its cookie finds it gone.
            TestProgram.service(ModuleManager.class).getModuleByClass(CoreModule.class).getIdentityProvider().logout(sessionId);
            assertEquals(401, user.get("loggers/levels/valid").statusCode());
            // The percolator is not removed at once, so its removal is polled for up to 30 s.
            until(() -> percolatorsManager.getAllValidPercolatorsFromIndex(oss, index).isEmpty());
        } finally {
            eventRegistration.unregisterAllEventHandler();
            // Deletes the concrete index that the test name is an alias of.
            oss.deleteIndex(oss.getIndexNamesWithAlias(index).iterator().next());
        }
    }

    /**
     * The percolators of all servers' sessions live in the index: a hit of another server's
     * session goes to that server, a percolator of an ended session of this server is dropped.
     */
    @Test
    void hitsOfAnotherServersSessionGoToItAndThisServersStalePercolatorsAreDropped() throws Exception {
        PercolatorsManager percolatorsManager = TestProgram.service(PercolatorsManager.class);
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        String index = "tplugin-percolate-shared";
        oss.createIndex(index, Map.of(), MAPPING);
        String serverUUID = TestProgram.service(CoreBundleConfiguration.class).getServerUUID();
        try (SecondServer second = SecondServer.connect("tplugin-percolator-server")) {
            // The handler writes percolators straight into the index. This lets the test store one
            // for the second server's UUID and one for a session of this server that never
            // existed.
            PercolatorsOpenSearchHandler store = new PercolatorsOpenSearchHandler(oss);
            Percolator theirs = new PercolatorImpl(index, second.getServerUUID(), "their-session", "map", null);
            Percolator stale = new PercolatorImpl(index, serverUUID, "ended-session", "map", null);
            assertTrue(store.registerPercolator(theirs, QueryBuilders.termQuery("city", "Berlin")));
            assertTrue(store.registerPercolator(stale, QueryBuilders.termQuery("city", "Berlin")));

            // One Berlin document matches both percolators.
            IndexResponse indexed = oss.index(new IndexRequest(index).id("9").source(Map.of("city", "Berlin")), RequestOptions.DEFAULT);
            // The match for "their-session" goes over the websocket to the second server, and the
            // percolator of the unknown local session is expected to be dropped.
            percolatorsManager.informClientsAboutSingleIndexData(oss, index, indexed);
            WebsocketMessageForFrontendSession hit = second.next(WebsocketMessageForFrontendSession.class, message -> true);
            assertEquals("their-session", hit.getSessionId());
            // The frontend message is JSON; its "properties" hold the componentId and dataCount of
            // the hit.
            Map<?, ?> data = (Map<?, ?>) new ObjectMapper().readValue(hit.getMessage(), Map.class).get("properties");
            assertEquals(List.of("map", 1), List.of(data.get("componentId"), data.get("dataCount")));
            // Only the other server's percolator may remain.
            until(() -> Set.of(theirs).equals(percolatorsManager.getAllValidPercolatorsFromIndex(oss, index)));
        } finally {
            oss.deleteIndex(oss.getIndexNamesWithAlias(index).iterator().next());
        }
    }

    @Test
    void percolatorsAreRefusedForUnknownSessionsAndIndicesWithoutAPercolatorField() throws Exception {
        PercolatorsManager percolatorsManager = TestProgram.service(PercolatorsManager.class);
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        Http user = new Http();
        assertEquals(200, user.signIn("loggers/levels/valid", "admin", "admin").statusCode());
        String index = "tplugin-no-percolator-field";
        oss.createIndex(index, Map.of(), Map.of("properties", Map.of("city", Map.of("type", "keyword"))));
        try {
            // Refused because the session id is unknown.
            assertFalse(percolatorsManager.registerPercolator("no-such-session", "grid", null, oss, index, QueryBuilders.matchAllQuery()));
            // Refused because the index has no percolator field, even though the session is valid.
            assertFalse(percolatorsManager.registerPercolator(sessionId(user), "grid", null, oss, index, QueryBuilders.matchAllQuery()));
            // Refused because the index does not exist. All three refusals return false rather
            // than throwing.
            assertFalse(percolatorsManager.registerPercolator(sessionId(user), "grid", null, oss, "tplugin-no-such-index", QueryBuilders.matchAllQuery()));
        } finally {
            oss.deleteIndex(oss.getIndexNamesWithAlias(index).iterator().next());
        }
    }

    /** A failed item of the percolation or of the data read is an error, not a missing match or row. */
    @Test
    void failedItemsAreReportedAsErrors() throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        String index = "tplugin-percolate-failures";
        oss.createIndex(index, Map.of(), MAPPING);
        try {
            PercolatorsOpenSearchHandler store = new PercolatorsOpenSearchHandler(oss);
            // A stored percolator gives the percolation something to run against.
            assertTrue(store.registerPercolator(new PercolatorImpl(index, "other-server", "their-session", "map", null), QueryBuilders.termQuery("city", "Berlin")));
            // a row that is not in the index cannot be percolated
            assertThrows(OpenSearchRelatedException.class, () -> TestProgram.service(PercolatorsManager.class).informClientsAboutDeletedData(oss, index, Set.of("gone")));
            // Reading rows from an index that does not exist must throw, not return an empty
            // result.
            assertThrows(OpenSearchRelatedException.class, () -> store.getContentOfNewOrUpdatedDatabaseIDs("tplugin-no-such-index", Set.of("1")));
        } finally {
            oss.deleteIndex(oss.getIndexNamesWithAlias(index).iterator().next());
        }
    }

    private static String sessionId(Http http) throws Exception {
        // The session cookie is found by its configured name. orElseThrow fails when sign-in set
        // no such cookie.
        String cookieName = TestProgram.service(CoreBundleConfiguration.class).getCookieName();
        return http.cookies().getCookieStore().getCookies().stream().filter(cookie -> cookie.getName().equals(cookieName))
                .map(HttpCookie::getValue).findFirst().orElseThrow();
    }

    /** The percolator hit messages handed to the plugin link, with their JSON message read. */
    private static EventRegistration hitMessages(BlockingQueue<Map<String, Object>> hits) throws Exception {
        // Each hit event's "jsonMsg" is parsed into a map, and the event's session id and server
        // UUID are added, so a test checks one map. A parse failure is rethrown as
        // IllegalStateException inside the handler.
        EventRegistration eventRegistration = new EventRegistration(TestProgram.start());
        eventRegistration.forEventTopic("de/solnotor/os-bpc-plugin-send-percolator-hit-message", new AbstractEventHandler() {
            @Override
            @SuppressWarnings("unchecked")
            protected void processEvent(Event event) {
                try {
                    Map<String, Object> hit = new ObjectMapper().readValue((String) event.getProperty("jsonMsg"), Map.class);
                    hit.put("sessionId", event.getProperty("sessionId"));
                    hit.put("serverUUID", event.getProperty("serverUUID"));
                    hits.add(hit);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            }
        });
        return eventRegistration;
    }
}
