/*
 * Tests the core's link to the OpenSearch plugin through the plugin manager service: the websocket
 * connection, filter registration and the index events that come back, failures recorded when the
 * plugin cannot be reached, master and slave assignment, and tolerance of unreadable messages. The
 * tests run against the one running program and fetch its services from TestProgram. Event
 * handlers push into blocking queues that the tests poll with timeouts, and SecondServer.until
 * polls conditions until the asynchronous websocket side catches up. The second core server is a
 * SecondServer websocket client. Each test unregisters its handlers and undoes its filters in
 * finally blocks, so later tests start clean.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import static de.solnotor.bpc.core.opensearch.plugin.SecondServer.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.core.CoreBundleActivator;
import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginError;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager.PluginState;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager.WebsocketState;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.BroadcastImpl;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;

import java.lang.reflect.Proxy;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.junit.jupiter.api.Test;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestHighLevelClient;
import org.osgi.service.event.Event;


class OpenSearchBpcPluginTest {

    @Test
    void theServerIsConnectedAndGetsTheIndexEventsOfItsFilters() throws Exception {
        OpenSearchBpcPluginManager manager = TestProgram.service(OpenSearchBpcPluginManager.class);
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        String serverUUID = TestProgram.service(CoreBundleConfiguration.class).getServerUUID();
        // until checks the condition every 100 ms for up to 30 s. The plugin state is asserted
        // only after this, once this server's own UUID appears among the plugin's connected
        // servers.
        until(() -> manager.getWebsocketState() == WebsocketState.CONNECTED && manager.getConnectedServers().getUUIDs().contains(serverUUID));
        assertEquals(PluginState.ACCESSIBLE, manager.getPluginState());

        BlockingQueue<Object> pluginEvents = new LinkedBlockingQueue<>();
        EventRegistration eventRegistration = new EventRegistration(TestProgram.start());
        eventRegistration.forOpenSearchPluginEvents(new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                // Only indices starting with "tplugin-" are queued, so writes to other indices
                // cannot put a stray entry ahead of the expected one. An entry reads "index id
                // operation", for example the concrete index name, then " 7 INDEX".
                if (event.getProperty("IndexOperation") instanceof IndexOperationDTO operation && operation.getIndex().startsWith("tplugin-")) {
                    pluginEvents.add(operation.getIndex() + " " + operation.getId() + " " + operation.getOperation());
                } else if (event.getProperty("IndexDeleted") instanceof Map<?, ?> deleted && String.valueOf(deleted.get("index")).startsWith("tplugin-")) {
                    // A deletion is queued under the alias name, not the concrete index. That is
                    // why the deletion is expected as "tplugin-filtered deleted", while the
                    // indexing event is expected under the name returned by createIndex.
                    pluginEvents.add(deleted.get("aliasOfBpcIndex") + " deleted");
                }
            }
        });
        // The returned concrete name is kept because the indexing event reports it and deleteIndex
        // is given it.
        String index = oss.createIndex("tplugin-filtered", Map.of(), Map.of());
        try {
            // The trailing * lets the pattern match the concrete index created for
            // "tplugin-filtered", but not "tplugin-unfiltered".
            FilterDTO filter = new FilterDTO("tplugin-filtered*", false);
            manager.registerFilters(new FiltersDTO(List.of(filter)));
            assertEquals(List.of(filter), manager.getRegisteredFilters().getFilters());

            // The unfiltered write is done first. Because the first queued entry must then be the
            // filtered one, the test also shows that "tplugin-unfiltered" produced no event. The
            // index is deleted again in the finally block.
            oss.index(new IndexRequest("tplugin-unfiltered").id("1").source(Map.of("city", "Hamburg")), RequestOptions.DEFAULT);
            oss.index(new IndexRequest("tplugin-filtered").id("7").source(Map.of("city", "Berlin")), RequestOptions.DEFAULT);
            assertEquals(index + " 7 INDEX", pluginEvents.poll(30, TimeUnit.SECONDS));
            oss.deleteIndex(index);
            assertEquals("tplugin-filtered deleted", pluginEvents.poll(30, TimeUnit.SECONDS));

            // Registering a set of filters drops this server's filters that are not in it.
            FilterDTO other = new FilterDTO("tplugin-other", true);
            manager.registerFilters(new FiltersDTO(List.of(other)));
            assertEquals(List.of(other), manager.getRegisteredFilters().getFilters());
            // Registering null leaves no filters registered at all.
            manager.registerFilters(null);
            assertTrue(manager.getRegisteredFilters().getFilters().isEmpty());
        } finally {
            // The handler is removed and the filters are cleared even when an assertion failed, so
            // no leftover reaches another test.
            eventRegistration.unregisterAllEventHandler();
            manager.registerFilters(null);
            oss.deleteIndex("tplugin-unfiltered");
        }
    }

    /** Filters to register at a plugin that cannot be reached are left as they are, the failure recorded. */
    @Test
    void registeringFiltersAtAnUnreachablePluginRecordsTheFailure() throws Exception {
        OpenSearchBpcPluginManager manager = TestProgram.service(OpenSearchBpcPluginManager.class);
        // The client points at port 1 on the loopback address, so its requests are expected to
        // fail to connect. Try-with-resources closes it after the registration attempt.
        try (RestHighLevelClient unreachable = new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", 1)))) {
            // The dynamic proxy returns the unreachable client from every method call, so
            // whichever OpenSearchService getter registerFilters uses yields that client.
            OpenSearchService oss = (OpenSearchService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {OpenSearchService.class}, (proxy, method, args) -> unreachable);
            // The call is expected to return normally. The failure shows up only in getErrors.
            manager.registerFilters(oss, new FiltersDTO(List.of(new FilterDTO("tplugin-unreachable", false))));
        }
        List<OpenSearchBpcPluginError> errors = manager.getErrors();
        // The filter endpoint path identifies the recorded error. Passing errors.toString() as the
        // message puts the recorded errors in the failure output.
        assertTrue(errors.stream().anyMatch(error -> error.getMessage().contains("/_bpc/filter")), errors.toString());
    }

    /**
     * The plugin makes the first connected server the master; a server connecting later is a slave
     * until the master leaves.
     */
    @Test
    void aServerConnectingLaterIsASlaveUntilTheMasterLeaves() throws Exception {
        // The queue holds true for each "now master" event and false for each "now slave" event,
        // in the order they arrive.
        BlockingQueue<Boolean> serverModes = new LinkedBlockingQueue<>();
        EventRegistration eventRegistration = new EventRegistration(TestProgram.start());
        eventRegistration.forServerModeChangedEvents(new AbstractServerModeChangedEventHandler() {
            @Override
            public void processThisIsNowTheMasterServer(ServerModeOfThisServerChangedEvent event) {
                serverModes.add(true);
            }

            @Override
            public void processThisIsNowASlaveServer(ServerModeOfThisServerChangedEvent event) {
                serverModes.add(false);
            }
        });
        // connect first waits until the core itself is listed by the plugin, so the core is the
        // first connected server and the second one becomes the slave.
        try (SecondServer second = SecondServer.connect("tplugin-second-server")) {
            // The first SetAsMasterServer message that reaches the second server must tell it that
            // it is not the master.
            assertFalse(second.next(SetAsMasterServerWebsocketMessage.class, message -> true).isMasterServer());
            assertTrue(TestProgram.service(CoreBundleService.class).isMaster());

            // The core leaves (its bundle restarts) and connects again, now after the second server.
            // Karaf's bundle:restart
            Bundle core = FrameworkUtil.getBundle(CoreBundleActivator.class);
            // Stopping the core bundle drops its websocket link. The plugin then makes the second
            // server master, and the restarted core connects again after it.
            core.stop();
            core.start();
            assertTrue(second.next(SetAsMasterServerWebsocketMessage.class, message -> true).isMasterServer());
            // pollUntil skips any earlier true values and waits for the core's switch to slave.
            assertEquals(false, pollUntil(serverModes, false));
            assertTrue(TestProgram.service(CoreBundleService.class).isSlave());
            String serverUUID = TestProgram.service(CoreBundleConfiguration.class).getServerUUID();
            // The core must be listed again before the second server leaves; otherwise there would
            // be nobody to promote when it closes.
            until(() -> TestProgram.service(OpenSearchBpcPluginManager.class).getConnectedServers().getUUIDs().contains(serverUUID));
        } finally {
            // The second server has left: the core is the master again.
            try {
                // Resources of a try-with-resources are closed before its finally runs, so the
                // second server has already left here. The core's switch back to master is
                // awaited.
                assertEquals(true, pollUntil(serverModes, true));
                assertTrue(TestProgram.service(CoreBundleService.class).isMaster());
            } finally {
                eventRegistration.unregisterAllEventHandler();
            }
        }
    }

    /** A message from the plugin that cannot be read is skipped; the link stays and goes on. */
    @Test
    void unreadableMessagesDoNotBreakTheLink() throws Exception {
        // Collects the "data" property of client events named "tplugin-after-garbage".
        BlockingQueue<Object> clientEvents = new LinkedBlockingQueue<>();
        EventRegistration eventRegistration = new EventRegistration(TestProgram.start());
        eventRegistration.forClientEvents(new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                clientEvents.add(event.getProperty("data"));
            }
        }, "tplugin-after-garbage");
        try (SecondServer second = SecondServer.connect("tplugin-garbage-server")) {
            // The first text has a valid envelope but its inner message is not JSON. The second
            // has inner JSON of an unknown message type.
            second.sendText("{\"type\":\"BroadcastToAllExceptSenderWebsocketMessage\",\"message\":\"no json\"}");
            second.sendText("{\"type\":\"BroadcastToAllExceptSenderWebsocketMessage\",\"message\":\"{\\\"type\\\":\\\"NoSuchWebsocketMessage\\\"}\"}");
            // A valid broadcast is sent after the two unreadable texts. Receiving its data proves
            // the earlier texts were skipped without breaking the session.
            second.send(new BroadcastToAllExceptSenderWebsocketMessage(new BroadcastWebsocketMessage(second.getServerUUID(), LocalDateTime.now(),
                    BroadcastImpl.BroadcastType.ClientEvent.name(), Map.of("event", "tplugin-after-garbage", "data", "still here"))));
            assertEquals("still here", clientEvents.poll(30, TimeUnit.SECONDS));
            // The link must also still be reported as connected.
            assertEquals(WebsocketState.CONNECTED, TestProgram.service(OpenSearchBpcPluginManager.class).getWebsocketState());
        } finally {
            eventRegistration.unregisterAllEventHandler();
        }
    }

    /** Polls the queue until the value comes (other values before it are skipped). */
    private static <T> T pollUntil(BlockingQueue<T> queue, T value) throws InterruptedException {
        // Each poll waits up to 60 s. Values other than the wanted one are taken off and
        // discarded. For example, with the queue [true, false] and the value false, true is
        // dropped and false is returned. A timeout returns null, which fails the caller's
        // assertEquals.
        for (T next = queue.poll(60, TimeUnit.SECONDS); next != null; next = queue.poll(60, TimeUnit.SECONDS)) {
            if (next.equals(value)) {
                return next;
            }
        }
        return null;
    }
}
