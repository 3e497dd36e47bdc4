package de.solnotor.bpc.core.session;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Knows the client sessions of this server. A request gets its user session from the identity
 * provider of the "_core" module: by the session cookie, or by signing in with the form fields
 * username, password and tenantname. A new session is sent back as the session cookie and
 * announced with the "sessionAdded" event; a session found ended is announced with the
 * "sessionRemoved" event (property "SessionId").
 * <p>
 * This host serves no websocket connections of browser sessions, so the websocket messages reach
 * no session; they are logged.
 */
public class ClientSessionManagerImpl implements ClientSessionManager, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(ClientSessionManagerImpl.class);

    public static final String SESSION_ADDED_TOPIC = "de/solnotor/bpc/core/auth/sessionAdded";
    public static final String SESSION_REMOVED_TOPIC = "de/solnotor/bpc/core/auth/sessionRemoved";
    public static final String SESSION_ID_PROPERTY = "SessionId";

    /**
     * The session of a request is asked for once; the filter and the context provider share it.
     */
    private static final String USER_SESSION_ATTRIBUTE = ClientSessionManagerImpl.class.getName() + ".userSession";

    private final BundleContext bundleContext;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final EventRegistration eventRegistration;
    private final Map<String, UserSession> sessions = new ConcurrentHashMap<>();
    private volatile CoreModule coreModule;

    public ClientSessionManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.eventRegistration = new EventRegistration(bundleContext);
        this.eventRegistration.forBackendModuleLoadedEvents("_core", new CoreModuleLoadedEventHandler());
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
        eventRegistration.unregisterAllEventHandler();
        coreModule = null;
        sessions.clear();
    }

    @Override
    public String getSessionId(HttpServletRequest servletRequest) {
        if (servletRequest == null) return null;
        try {
            return new HttpUserSessionRequest(servletRequest, null).getCookieValue(coreBundleConfigurationTracker.getService().getCookieName());
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Cannot read the session cookie without the core bundle configuration.", ex);
            return null;
        }
    }

    /**
     * Whether the session is one of this server's and the identity provider still holds it
     * valid; a session no longer valid is removed.
     */
    @Override
    public boolean existsSession(String sessionId) {
        if (sessionId == null) return false;
        UserSession userSession = sessions.get(sessionId);
        if (userSession == null) return false;
        UserSession checkedSession;
        try {
            checkedSession = getIdentityProvider().checkSession(userSession, 0);
        } catch (IdentityProviderException | ModuleNotFoundException ex) {
            LOGGER.warn("Failed to check the session: {}", ex.getMessage());
            checkedSession = null;
        }
        if (checkedSession == null) {
            removeSession(sessionId);
            return false;
        }
        sessions.put(sessionId, checkedSession);
        return true;
    }

    /**
     * @return the user session of the request (by its session cookie or by signing in with its
     * form fields), or null; a new session is set as the session cookie of the response
     * @throws IdentityProviderException when signing in fails
     * @throws ModuleNotFoundException when the "_core" module is not loaded
     * @throws ServiceNotFoundException when the core bundle configuration is missing
     */
    public UserSession requestUserSession(HttpServletRequest request, HttpServletResponse response)
            throws IdentityProviderException, ModuleNotFoundException, ServiceNotFoundException {
        Object known = request.getAttribute(USER_SESSION_ATTRIBUTE);
        if (known instanceof UserSession) {
            return (UserSession) known;
        }
        String cookieSessionId = getSessionId(request);
        IdentityProvider identityProvider = getIdentityProvider();
        UserSession userSession = identityProvider.requestUserSession(new HttpUserSessionRequest(request, response));
        UserSession cookieSession = cookieSessionId == null ? null : sessions.get(cookieSessionId);
        if (userSession == null && cookieSession != null && identityProvider.isOwner(cookieSession) && existsSession(cookieSessionId)) {
            // a user flow provider (OIDC) signs in on its callback only and keeps no sessions of
            // its own: later requests are signed in by the session cookie
            userSession = sessions.get(cookieSessionId);
        }
        if (cookieSessionId != null && (userSession == null || !cookieSessionId.equals(userSession.getSessionId()))) {
            // the session of the cookie has ended
            removeSession(cookieSessionId);
        }
        if (userSession != null) {
            if (sessions.put(userSession.getSessionId(), userSession) == null) {
                LOGGER.info("Session of user '{}' added.", userSession.getLoginName());
                fireEvent(SESSION_ADDED_TOPIC, userSession.getSessionId());
            }
            if (!userSession.getSessionId().equals(cookieSessionId) && response != null) {
                response.addCookie(createSessionCookie(userSession.getSessionId()));
            }
            request.setAttribute(USER_SESSION_ATTRIBUTE, userSession);
        }
        return userSession;
    }

    @Override
    public void broadcastMessage(String json) {
        LOGGER.info("broadcastMessage: no websocket connection to deliver to ({} sessions).", sessions.size());
    }

    @Override
    public void sendByWebsocket(String sessionId, String json) {
        LOGGER.info("sendByWebsocket: no websocket connection of the session (known session: {}).", sessions.containsKey(sessionId));
    }

    @Override
    public void sendToUserRolesByWebsocketAsync(Set<String> roles, String topic, Object data) {
        long receivers = sessions.values().stream().filter(userSession -> userSession.hasAnyRole(roles)).count();
        LOGGER.info("sendToUserRolesByWebsocketAsync roles={}, topic={}: no websocket connection to deliver to ({} sessions with the roles).", roles, topic, receivers);
    }

    private IdentityProvider getIdentityProvider() throws ModuleNotFoundException {
        CoreModule module = coreModule;
        if (module == null) {
            throw new ModuleNotFoundException("_core");
        }
        return module.getIdentityProvider();
    }

    private Cookie createSessionCookie(String sessionId) throws ServiceNotFoundException {
        CoreBundleConfiguration configuration = coreBundleConfigurationTracker.getService();
        Cookie cookie = new Cookie(configuration.getCookieName(), sessionId);
        cookie.setSecure(configuration.isSecureCookieFlagSet());
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        return cookie;
    }

    private void removeSession(String sessionId) {
        UserSession removed = sessions.remove(sessionId);
        if (removed != null) {
            LOGGER.info("Session of user '{}' removed.", removed.getLoginName());
            fireEvent(SESSION_REMOVED_TOPIC, sessionId);
        }
    }

    private void fireEvent(String topic, String sessionId) {
        try {
            eventManagerTracker.getService().fireEvent(topic, SESSION_ID_PROPERTY, sessionId);
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Failed to fire the event '{}'.", topic, ex);
        }
    }

    private class CoreModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
        @Override
        public void processLoadedModule(Module module) {
            LOGGER.info("{}.processLoadedModule module=...", getClass().getSimpleName());
            coreModule = (CoreModule) module;
        }
    }
}
