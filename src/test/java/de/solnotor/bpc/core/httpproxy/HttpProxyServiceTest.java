/*
 * Checks that the HTTP proxy service forwards requests through a backend connection instance to a
 * local HTTP server. The test starts a JDK HttpServer on a free loopback port. Its /api handler
 * records each request's method and URI, Authorization header, server UUID header and body in a
 * queue, then answers 201 with an echo. createInstance stores the connection settings through the
 * module manager and builds the instance from what was stored. The proxy call is then checked both
 * at the client end and in the recorded request, and the finally block stops the server and
 * removes the instance from storage and from the module.
 */
package de.solnotor.bpc.core.httpproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class HttpProxyServiceTest {

    /**
     * Settings are stored, and the instance deleted, under the backend connections module, the
     * module the instance is created in.
     */
    private static final String MODULE_ID = BackendConnectionsModule.MODULE_ID;
    /**
     * Instance ID the proxy calls address; TYPE is written into every stored setting.
     */
    private static final String ID = "tmodule-proxy";
    private static final String TYPE = "tmodule";

    @Test
    void requestsGoThroughTheBackendConnectionInstance() throws Exception {
        // Filled on the server's handler thread and read on the test thread, where a timed poll
        // waits for the handler to finish.
        BlockingQueue<List<String>> requests = new LinkedBlockingQueue<>();
        // Port 0 lets the operating system pick a free port, and a backlog of zero or less means
        // the system default.
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/api", exchange -> {
            // The body is read completely before the response is sent, so it can be both recorded
            // and echoed.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // String.valueOf turns a missing header, for which getFirst returns null, into the
            // text "null", because List.of throws on null elements.
            requests.add(List.of(exchange.getRequestMethod() + " " + exchange.getRequestURI(), String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")),
                    String.valueOf(exchange.getRequestHeaders().getFirst("X-BPC-Server-UUID")), body));
            // The echo prefix lets the test tell the proxied response apart from the request body.
            byte[] answer = ("got " + body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Backend", "yes");
            // A non-default status and an extra header show that both are passed back by the proxy
            // rather than filled in; the length is the byte count of the UTF-8 answer.
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            // Closing the exchange ends the response so the proxied call can complete.
            exchange.close();
        });
        backend.start();
        // The cast to the implementation is needed because storing, loading and deleting instance
        // configuration are called on ModuleManagerImpl.
        ModuleManagerImpl moduleManager = (ModuleManagerImpl) TestProgram.service(ModuleManager.class);
        BackendConnectionsModule module = moduleManager.getModuleByClass(BackendConnectionsModule.class);
        // The base URL ends at the server's /api context, so the relative path "items" should
        // arrive as /api/items.
        String baseUrl = "http://127.0.0.1:" + backend.getAddress().getPort() + "/api";
        try {
            // Created inside the try so the cleanup also runs if creation fails partway.
            createInstance(moduleManager, module, baseUrl);
            HttpProxyService httpProxyService = TestProgram.service(HttpProxyService.class);

            // The request names the instance by ID and a relative path; the remaining arguments
            // are left null.
            Response response = httpProxyService.doPost(ID, "items", null, null, null, null, "data".getBytes(StandardCharsets.UTF_8));
            assertEquals(201, response.getStatus());
            // The proxied entity comes back as a byte array holding the echoed body.
            assertEquals("got data", new String((byte[]) response.getEntity(), StandardCharsets.UTF_8));
            assertEquals("yes", response.getHeaderString("X-Backend"));
            // The recorded request must show the path joined to the base URL, Basic credentials
            // built as username:password from the stored settings and Base64-encoded, this
            // server's UUID, and the body. poll returns null after 30 seconds, which fails the
            // comparison.
            assertEquals(List.of("POST /api/items", "Basic " + Base64.getEncoder().encodeToString("tmodule:secret".getBytes(StandardCharsets.UTF_8)),
                    TestProgram.service(CoreBundleConfiguration.class).getServerUUID(), "data"), requests.poll(30, TimeUnit.SECONDS));

            // A target URL is only followed below the base URL, and only existing instances are used.
            assertThrows(HttpProxyException.class, () -> httpProxyService.doGet(ID, null, baseUrl + "/../admin", null, null, null));
            // This URL shares the base URL's text as a prefix but leaves its path, so the test
            // expects rejection and not a forwarded request.
            assertThrows(HttpProxyException.class, () -> httpProxyService.doGet(ID, null, baseUrl + "-other/x", null, null, null));
            // An unknown instance ID fails with its own exception type instead of
            // HttpProxyException.
            assertThrows(ModuleInstanceNotFoundException.class, () -> httpProxyService.doGet("tmodule-none", "items", null, null, null, null));
            // The POST's record was already taken by poll, so an empty queue shows none of the
            // rejected calls reached the server.
            assertTrue(requests.isEmpty());
        } finally {
            // stop(0) does not wait for exchanges still running.
            backend.stop(0);
            // Stored settings are deleted first; if the module still holds the instance, it is
            // deleted and the module is told, so the running program is left without the test's
            // instance.
            moduleManager.deleteModuleInstance(MODULE_ID, ID);
            ModuleInstance instance = module.getModuleInstance(ID);
            if (instance != null) {
                instance.deleteInstance();
                module.moduleInstanceDeleted(instance);
            }
        }
    }

    /** Stores the settings of a backend connection and creates the instance from the stored settings. */
    private static void createInstance(ModuleManagerImpl moduleManager, BackendConnectionsModule module, String baseUrl) throws Exception {
        // Keyed by setting name, the form ModuleConfigurationImpl takes.
        Map<String, Setting> settings = new HashMap<>();
        for (Setting setting : List.of(
                new SimpleSettingImpl(baseUrl, "connectionBaseUrl", "text", MODULE_ID, ID, TYPE),
                new SimpleSettingImpl("tmodule", "connectionUsername", "text", MODULE_ID, ID, TYPE),
                new SimpleSettingImpl("secret", "connectionPassword", "password", MODULE_ID, ID, TYPE),
                new SimpleSettingImpl(10000, "connectionTimeout", "number", MODULE_ID, ID, TYPE))) {
            settings.put(setting.getName(), setting);
        }
        // The settings are persisted first so the next line can load them back.
        moduleManager.manageConfigurationPersistence(module, new ModuleConfigurationImpl(module, ID, TYPE, settings, moduleManager));
        // Built from the loaded configuration, so the instance sees the settings in their stored
        // form, as a real instance would.
        ModuleInstance instance = module.createModuleInstance(ID, TYPE, moduleManager.loadModuleInstanceConfiguration(module, ID, TYPE));
        // Tells the module about the new instance, after which the proxy service can find it by
        // ID.
        module.moduleInstanceCreated(instance);
    }
}
