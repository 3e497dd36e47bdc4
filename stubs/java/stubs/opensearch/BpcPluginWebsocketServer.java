// Part of the stand-in for the maker's OpenSearch plugin (see BpcPluginStandIn): its websocket server at ws://127.0.0.1:<port>/ws/_bpc (Jetty 9.4), one BpcPluginWebsocketServer.Connection per connected core server.
package stubs.opensearch;

import java.io.Closeable;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

final class BpcPluginWebsocketServer implements Closeable {

    private static final Logger LOGGER = LogManager.getLogger(BpcPluginWebsocketServer.class);

    private final Server server;
    private final ServerConnector connector;

    /** Starts the server on a free port of 127.0.0.1. */
    BpcPluginWebsocketServer(BpcPluginHub hub) throws Exception {
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setName("bpc-plugin-websocket");
        server = new Server(threadPool);
        connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);

        ContextHandler context = new ContextHandler("/ws/_bpc");
        context.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                // The core never closes an idle connection (max idle timeout 0), nor does this side.
                factory.getPolicy().setIdleTimeout(0);
                factory.getPolicy().setMaxTextMessageSize(1024 * 1024);
                factory.setCreator((request, response) -> new Connection(hub));
            }
        });
        server.setHandler(context);
        server.start();
    }

    int getPort() {
        return connector.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        try {
            server.stop();
        } catch (Exception ex) {
            throw new IOException("Failed to stop the websocket server", ex);
        }
    }

    /** One connected core server. */
    static final class Connection extends WebSocketAdapter {

        private final BpcPluginHub hub;
        /** Set by its ServerStateInfoWebsocketMessage. */
        volatile String serverUUID;
        /** The "loadedModules" of its last ServerLoadedModulesWebsocketMessage. */
        volatile Object loadedModules;

        Connection(BpcPluginHub hub) {
            this.hub = hub;
        }

        @Override
        public void onWebSocketConnect(Session session) {
            super.onWebSocketConnect(session);
            hub.connected(this);
        }

        @Override
        public void onWebSocketText(String message) {
            hub.received(this, message);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            super.onWebSocketClose(statusCode, reason);
            hub.disconnected(this);
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            LOGGER.warn("Websocket error of server {}", serverUUID, cause);
            if (!isConnected()) {
                hub.disconnected(this);
            }
        }

        void send(String message) {
            RemoteEndpoint remote = getRemote();
            if (remote != null) {
                remote.sendStringByFuture(message);
            }
        }

        @Override
        public String toString() {
            return "Connection{serverUUID=" + serverUUID + '}';
        }
    }
}
