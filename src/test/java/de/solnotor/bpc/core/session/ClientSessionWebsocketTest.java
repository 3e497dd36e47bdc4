/*
 * Tests that messages reach frontend sessions over the ClientSessionWebsocket endpoint. An admin
 * and a user sign in, and each opens a websocket that carries its session cookies. The test then
 * drives three kinds of message: a percolator hit for the admin's session, a backup-created event
 * for role bpcadmin, and a plugin-relayed message for all sessions. Logging the user out must
 * close that user's connection, and an upgrade without cookies must be refused with 403. The
 * percolating index is deleted in finally.
 */
package de.solnotor.bpc.core.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.Http;
import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.backup.BackupManagerImpl;
import de.solnotor.bpc.core.opensearch.plugin.SecondServer;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.WebsocketMessageForFrontendSession;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeException;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.Test;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;

/** Messages for one session, for the sessions of a role and for all sessions reach their websocket connections. */
class ClientSessionWebsocketTest {

    private static final URI URL = URI.create("ws://127.0.0.1:" + TestProgram.HTTP_PORT + ClientSessionWebsocket.PATH);

    @Test
    void sessionsGetTheirMessagesByWebsocketUntilTheyEnd() throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        String alias = "tws-percolate";
        // The mapping makes _percolator_query a percolator field and city a keyword, so the stored
        // term query on "Berlin" can match exactly.
        oss.createIndex(alias, Map.of(), Map.of("properties",
                Map.of("_percolator_query", Map.of("type", "percolator"), "city", Map.of("type", "keyword"))));
        // The concrete index behind the alias is needed for the backup and for deletion.
        String index = oss.getIndexNamesWithAlias(alias).iterator().next();
        WebSocketClient client = new WebSocketClient();
        client.start();
        // Connecting another server waits for this one's link to the plugin, which relays the messages.
        try (SecondServer second = SecondServer.connect("tws-server")) {
            Http admin = new Http();
            Http user = new Http();
            assertEquals(200, admin.signIn("notification", "admin", "admin").statusCode());
            assertEquals(200, user.signIn("notification", "user", "user").statusCode());
            BlockingQueue<Object> adminMessages = new LinkedBlockingQueue<>();
            BlockingQueue<Object> userMessages = new LinkedBlockingQueue<>();
            connect(client, admin, adminMessages);
            // Only the user's Session is kept, to watch it close after logout.
            Session userConnection = connect(client, user, userMessages);

            // A percolator hit of the admin's session, relayed by the plugin.
            PercolatorsManager percolatorsManager = TestProgram.service(PercolatorsManager.class);
            // The percolator is keyed by the admin's session id, which ties the hit to that
            // session's websocket.
            assertTrue(percolatorsManager.registerPercolator(sessionId(admin), "grid", "berlin", oss, alias, QueryBuilders.termQuery("city", "Berlin")));
            // The index response of a Berlin document is passed on so the manager can match it
            // against the registered query.
            percolatorsManager.informClientsAboutSingleIndexData(oss, alias,
                    oss.index(new IndexRequest(alias).id("1").source(Map.of("city", "Berlin")), RequestOptions.DEFAULT));
            assertEquals("de/solnotor/bpc/core/ReplicationService/dataLoaded", next(adminMessages).get("topic"));

            // A backup created goes to the sessions of role bpcadmin.
            TestProgram.service(BackupManager.class).createBackup(SnapshotName.parse("tws-backup"), Set.of(index));
            Map<String, Object> backup = next(adminMessages);
            assertEquals(BackupManagerImpl.BACKUP_EVENT_TOPIC_CREATED, backup.get("topic"));
            // The event data lists the backed-up indices, here just the one index.
            assertEquals(List.of(index), ((Map<?, ?>) backup.get("data")).get("indices"));

            // A message the plugin relays for all sessions reaches both; the user's first one.
            second.send(new BroadcastToAllWebsocketMessage(new WebsocketMessageForFrontendSession("ALL", "{\"topic\":\"all\"}")));
            assertEquals("all", next(adminMessages).get("topic"));
            assertEquals("all", next(userMessages).get("topic"));

            // The user's session ends: its connection is closed.
            TestProgram.service(ModuleManager.class).getModuleByClass(CoreModule.class).getIdentityProvider().logout(sessionId(user));
            // After logout the session cookie no longer authorises REST calls.
            assertEquals(401, user.get("notification").statusCode());
            SecondServer.until(() -> !userConnection.isOpen());

            // This connect sends no cookies; the future wraps the failed upgrade's
            // UpgradeException in an ExecutionException.
            ExecutionException refused = assertThrows(ExecutionException.class,
                    () -> client.connect(new WebSocketAdapter(), URL).get(30, TimeUnit.SECONDS));
            assertEquals(403, ((UpgradeException) refused.getCause()).getResponseStatusCode());
            TestProgram.service(BackupManager.class).deleteBackup("tws-backup");
        } finally {
            client.stop();
            oss.deleteIndex(index);
        }
    }

    /**
     * Copies the Http object's cookies, session cookie included, into the upgrade request so the
     * server can identify the session; every text frame is queued for the test thread.
     */
    private static Session connect(WebSocketClient client, Http http, BlockingQueue<Object> messages) throws Exception {
        ClientUpgradeRequest request = new ClientUpgradeRequest();
        request.setCookies(http.cookies().getCookieStore().getCookies());
        return client.connect(new WebSocketAdapter() {
            @Override
            public void onWebSocketText(String message) {
                messages.add(message);
            }
        }, URL, request).get(30, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> next(BlockingQueue<Object> messages) throws Exception {
        Object message = messages.poll(30, TimeUnit.SECONDS);
        assertTrue(message instanceof String, "no message in time");
        return new ObjectMapper().readValue((String) message, Map.class);
    }

    /**
     * Picks the cookie whose name the core configuration defines; orElseThrow fails if sign-in set
     * no such cookie.
     */
    private static String sessionId(Http http) throws Exception {
        String cookieName = TestProgram.service(CoreBundleConfiguration.class).getCookieName();
        return http.cookies().getCookieStore().getCookies().stream().filter(cookie -> cookie.getName().equals(cookieName))
                .map(HttpCookie::getValue).findFirst().orElseThrow();
    }
}
