/*
 * Serves the browser websocket as an extra context on the Jetty server that the CXF bus runs for a
 * port, and hands each accepted connection to the ClientSessionManagerImpl. start must run before
 * stop: it finds the server's context collection, adds a context at PATH and starts it, and stop
 * takes that context out again. For each upgrade request, createConnection reads the session
 * cookie and asks existsSession about it. A valid session gets a Connection, which registers its
 * Jetty session with the manager on connect and unregisters it on close, so messages sent to that
 * session ID reach it.
 */
package de.solnotor.bpc.core.session;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;

import org.apache.cxf.Bus;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.osgi.framework.BundleContext;

/**
 * The websocket of the browser sessions at {@value #PATH} on the Jetty server of the REST
 * endpoints. A connection carrying the session cookie of a valid session of this server is kept
 * by the {@link ClientSessionManagerImpl} for that session; any other is refused (403).
 */
public class ClientSessionWebsocket {

    private static final Logger LOGGER = LogManager.getLogger(ClientSessionWebsocket.class);

    public static final String PATH = "/ws/bpc";

    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private ContextHandlerCollection contexts;
    private ContextHandler context;

    public ClientSessionWebsocket(BundleContext bundleContext) {
        this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    }

    /**
     * Adds the websocket to the running Jetty server of the bus on the port.
     */
    public void start(Bus bus, int port) throws Exception {
        // The CXF Jetty engine for this port must already exist; the new context goes into that
        // server's existing ContextHandlerCollection, beside the REST endpoints.
        contexts = bus.getExtension(JettyHTTPServerEngineFactory.class).retrieveJettyHTTPServerEngine(port).getServer()
                .getChildHandlerByClass(ContextHandlerCollection.class);
        context = new ContextHandler(PATH);
        // Lets a request for exactly "/ws/bpc", with no trailing slash, reach the handler instead
        // of being redirected.
        context.setAllowNullPathInfo(true);
        context.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator(ClientSessionWebsocket.this::createConnection);
            }
        });
        contexts.addHandler(context);
        context.start();
    }

    public void stop() throws Exception {
        BpcServicesTracker.stopAll(this);
        // context is null if start never ran or stop already ran, so a repeated stop only stops
        // the trackers.
        if (context != null) {
            contexts.removeHandler(context);
            context.stop();
            context = null;
        }
    }

    private Object createConnection(ServletUpgradeRequest request, ServletUpgradeResponse response) {
        try {
            // The cast requires the registered ClientSessionManager to be this package's
            // implementation, because addConnection and removeConnection are package-private
            // there; any other one lands in the catch, and no connection is opened.
            ClientSessionManagerImpl clientSessionManager = (ClientSessionManagerImpl) clientSessionManagerTracker.getService();
            String sessionId = clientSessionManager.getSessionId(request.getHttpServletRequest());
            // A request without the cookie gives a null ID and fails here; existsSession also
            // drops a session the identity provider no longer accepts.
            if (clientSessionManager.existsSession(sessionId)) {
                return new Connection(clientSessionManager, sessionId);
            }
            response.sendForbidden("No valid session");
        } catch (Exception ex) {
            LOGGER.error("Failed to open a websocket connection.", ex);
        }
        // Returning null opens no websocket; a refused request has already been answered with 403.
        return null;
    }

    /** An open connection of a session. */
    private static class Connection extends WebSocketAdapter {

        private final ClientSessionManagerImpl clientSessionManager;
        private final String sessionId;

        Connection(ClientSessionManagerImpl clientSessionManager, String sessionId) {
            this.clientSessionManager = clientSessionManager;
            this.sessionId = sessionId;
        }

        @Override
        public void onWebSocketConnect(Session session) {
            super.onWebSocketConnect(session);
            clientSessionManager.addConnection(sessionId, session);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            // Must come before super.onWebSocketClose, which clears the adapter's session, so that
            // getSession() still returns the connection to remove.
            clientSessionManager.removeConnection(sessionId, getSession());
            super.onWebSocketClose(statusCode, reason);
        }
    }
}
