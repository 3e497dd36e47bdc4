package de.solnotor.bpc.core.opensearch.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageFactory;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerStateInfoWebsocketMessage;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Another core server of the cluster: a plain Jetty websocket client of the plugin stand-in that
 * speaks the core's websocket messages and keeps the ones it receives.
 */
public final class SecondServer implements AutoCloseable {

    /**
     * Started in connect and stopped in close. Stopping it also ends the session.
     */
    private final WebSocketClient client = new WebSocketClient();
    /**
     * Filled on Jetty's thread and drained by next.
     */
    private final BlockingQueue<WebsocketMessage> received = new LinkedBlockingQueue<>();
    private final String serverUUID;
    private Session session;

    private SecondServer(String serverUUID) {
        this.serverUUID = serverUUID;
    }

    /** Connects and tells the plugin its UUID; returns once the plugin lists it. */
    public static SecondServer connect(String serverUUID) throws Exception {
        OpenSearchBpcPluginManager manager = TestProgram.service(OpenSearchBpcPluginManager.class);
        // This server connects first (after a start or restart it takes a few seconds), so it stays the master.
        String ownUUID = TestProgram.service(CoreBundleConfiguration.class).getServerUUID();
        until(() -> manager.getConnectedServers().getUUIDs().contains(ownUUID));
        SecondServer server = new SecondServer(serverUUID);
        server.client.start();
        server.session = server.client.connect(new WebSocketAdapter() {
            @Override
            public void onWebSocketText(String text) {
                try {
                    WebsocketMessage message = WebsocketMessageFactory.create(text);
                    // LinkedBlockingQueue rejects null, so a text the factory maps to null is
                    // dropped.
                    if (message != null) {
                        server.received.add(message);
                    }
                } catch (WebsocketMessageException ex) {
                    // not one of the messages the tests look at
                }
            }
        }, URI.create(manager.getOpenSearchBpcPluginWebsocketUrl())).get(30, TimeUnit.SECONDS);
        // The plugin lists the server only after this state message with its UUID.
        server.send(new ServerStateInfoWebsocketMessage(new ServerStateInfoDTO(serverUUID)));
        until(() -> manager.getConnectedServers().getUUIDs().contains(serverUUID));
        return server;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public void send(WebsocketMessage message) throws Exception {
        sendText(message.getMessageToSend());
    }

    public void sendText(String text) throws Exception {
        session.getRemote().sendString(text);
    }

    /** The next received message of the type that passes the test, skipping others; fails after 30 seconds. */
    public <T extends WebsocketMessage> T next(Class<T> type, Predicate<T> test) throws InterruptedException {
        // A fixed deadline: skipped messages do not extend the total wait of 30 seconds.
        long end = System.currentTimeMillis() + 30_000;
        for (long left = 30_000; left > 0; left = end - System.currentTimeMillis()) {
            // Returns null on timeout. isInstance(null) is false, so the loop then recomputes the
            // time left and ends.
            WebsocketMessage message = received.poll(left, TimeUnit.MILLISECONDS);
            if (type.isInstance(message) && test.test(type.cast(message))) {
                return type.cast(message);
            }
        }
        throw new AssertionError("The second server received no matching " + type.getSimpleName());
    }

    @Override
    public void close() throws Exception {
        client.stop();
    }

    /** Waits up to 30 seconds for the condition. */
    public static void until(Callable<Boolean> condition) throws Exception {
        until(30, condition);
    }

    /** Waits up to the given seconds for the condition. */
    public static void until(int seconds, Callable<Boolean> condition) throws Exception {
        // Checks every 100 ms; 30 seconds gives up to 300 checks.
        for (int i = 0; i < seconds * 10 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        // The condition is evaluated once more here, so it must be repeatable without side
        // effects.
        assertTrue(condition.call(), "condition not met within " + seconds + " s");
    }
}
