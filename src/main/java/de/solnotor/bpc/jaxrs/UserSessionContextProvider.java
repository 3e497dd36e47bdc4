package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.auth.UserSession;

import javax.ws.rs.ext.Provider;

import org.apache.cxf.jaxrs.ext.ContextProvider;
import org.apache.cxf.message.Message;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Resolves {@code @Context UserSession} of the endpoint methods: the user session of the request
 * (by its session cookie or by signing in with its form fields), or null.
 */
@Provider
public class UserSessionContextProvider implements ContextProvider<UserSession> {

    private static final Logger LOGGER = LogManager.getLogger(UserSessionContextProvider.class);

    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    /**
     * Owns its tracker; close() must be called when the provider is discarded.
     */
    public UserSessionContextProvider(BundleContext bundleContext) {
        this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    }

    /**
     * Stops the service tracker.
     */
    public void close() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public UserSession createContext(Message message) {
        try {
            return MessageUserSessions.requestUserSession(clientSessionManagerTracker, message);
        } catch (Exception ex) {
            // Any failure yields null, so endpoints with an optional session still run. A required
            // session is enforced separately by BpcAuthorizationFilter.
            LOGGER.info("No user session: {}", ex.getMessage());
            return null;
        }
    }
}
