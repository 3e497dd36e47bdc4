/*
 * Exercises the admin OpenSearch and server REST endpoints of the running test program. The first
 * test creates an index through OpenSearchService and indexes one document in it. It then checks
 * listing, mapping and zip export, the reindex route answering 404, and deletion. The second test
 * polls the server list until this server's UUID appears, then checks its info page and a 404 for
 * an unknown id.
 */
package de.solnotor.bpc.core.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.Http;
import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;

class OpenSearchAndServerEndpointsTest {

    @Test
    void indicesAreListedMappedExportedAndDeleted() throws Exception {
        OpenSearchService openSearchService = TestProgram.service(OpenSearchService.class);
        // The name returned here, not "export-test", is what every later URL and the final
        // existence check use.
        String index = openSearchService.createIndex("export-test", Map.of(), Map.of());
        openSearchService.index(new IndexRequest("export-test").id("1").source(Map.of("city", "Berlin")), RequestOptions.DEFAULT);
        // Refreshing makes the indexed document searchable before the endpoints are asked for it.
        openSearchService.refreshIndices(index);

        Http admin = new Http();
        assertEquals(200, admin.signIn("loggers/levels/valid", "admin", "admin").statusCode());
        assertTrue(admin.get("opensearch/indices").body().contains(index));
        assertTrue(admin.get("opensearch/indices/compact").body().contains(index));
        assertTrue(admin.get("opensearch/indices/mapping/" + index).body().contains("city"));

        // Confirms the session is still accepted just before the export request reuses its
        // cookies.
        HttpResponse<String> cookie = admin.get("opensearch/indices/compact");
        assertEquals(200, cookie.statusCode());
        Set<String> entries = new HashSet<>();
        // The export is read as raw bytes by a new HttpClient that shares the admin's cookie
        // handler, because the body is a zip archive.
        HttpResponse<byte[]> zip = HttpClient.newBuilder().cookieHandler(admin.cookies()).build().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + TestProgram.HTTP_PORT + "/cxf/bpc/opensearch/indices/export/" + index)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // Only checks that some entry name contains "data"; the full entry set is the failure
        // message.
        assertTrue(entries.stream().anyMatch(name -> name.contains("data")), entries.toString());

        // Reindexing asks for the log service module, which waits behind the licence gate.
        assertEquals(404, admin.get("opensearch/indices/reindex/" + index).statusCode());

        assertEquals(200, admin.send("DELETE", "opensearch/indices/operations/" + index, null).statusCode());
        assertTrue(!openSearchService.existsIndex(index));
    }

    @Test
    void theConnectedServersAreListed() throws Exception {
        String serverUUID = TestProgram.service(CoreBundleConfiguration.class).getServerUUID();
        Http admin = new Http();
        assertEquals(200, admin.signIn("loggers/levels/valid", "admin", "admin").statusCode());
        String list = "";
        // Polls up to 100 times, 100 ms apart (about 10 seconds). The sleep runs after each check,
        // and the loop stops as soon as the UUID shows up.
        for (int i = 0; i < 100 && !list.contains(serverUUID); i++, Thread.sleep(100)) {
            list = admin.get("server/list").body();
        }
        assertTrue(list.contains(serverUUID), list);
        assertTrue(admin.get("server/" + serverUUID + "/info").body().contains(serverUUID));
        assertEquals(404, admin.get("server/unknown/info").statusCode());
    }
}
