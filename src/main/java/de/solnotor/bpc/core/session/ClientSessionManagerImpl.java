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
import de.solnotor.bpc.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.osgi.framework.BundleContext;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Knows the client sessions of this server. A request gets its user session from the identity
 * provider of the "_core" module: by the session cookie, or by signing in with the form fields
 * username, password and tenantname. A new session is sent back as the session cookie and
 * announced with the "sessionAdded" event; a session found ended is announced with the
 * "sessionRemoved" event (property "SessionId"), and its websocket connections (see
 * {@link ClientSessionWebsocket}) are closed.
 */
public class ClientSessionManagerImpl implements ClientSessionManager, BpcService {

    /**
     * Sessions of this server by session ID; a session is only announced by an event when it first
     * enters this map.
     */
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
    /**
     * The same session stands here once; the identity provider's checked copy replaces the one
     * stored.
     */
    private final Map<String, UserSession> sessions = new ConcurrentHashMap<>();
    /** The open websocket connections of each session. */
    private final Map<String, Set<Session>> connections = new ConcurrentHashMap<>();
    /**
     * Written by the module-loaded handler and by shutdown, read by request threads; volatile so
     * they see the current module.
     */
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
        // From now on getIdentityProvider throws ModuleNotFoundException until the "_core" module
        // is loaded again.
        coreModule = null;
        sessions.clear();
    }

    @Override
    public String getSessionId(HttpServletRequest servletRequest) {
        if (servletRequest == null) return null;
        try {
            // The response is null because the cookie is only read here.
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
            // A failed check counts the same as an ended session: it is removed and its
            // connections are closed.
            checkedSession = getIdentityProvider().checkSession(userSession, 0);
        } catch (IdentityProviderException | ModuleNotFoundException ex) {
            LOGGER.warn("Failed to check the session: {}", ex.getMessage());
            checkedSession = null;
        }
        if (checkedSession == null) {
            removeSession(sessionId);
            return false;
        }
        // Keeps the session as the identity provider returned it, replacing the stored one.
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
        // A second call within the same request returns the first result, so it asks the identity
        // provider only once and fires no second event.
        Object known = request.getAttribute(USER_SESSION_ATTRIBUTE);
        if (known instanceof UserSession) {
            return (UserSession) known;
        }
        String cookieSessionId = getSessionId(request);
        IdentityProvider identityProvider = getIdentityProvider();
        UserSession userSession = identityProvider.requestUserSession(new HttpUserSessionRequest(request, response));
        UserSession cookieSession = cookieSessionId == null ? null : sessions.get(cookieSessionId);
        // existsSession also removes the session if the identity provider no longer holds it
        // valid.
        if (userSession == null && cookieSession != null && identityProvider.isOwner(cookieSession) && existsSession(cookieSessionId)) {
            // a user flow provider (OIDC) signs in on its callback only and keeps no sessions of
            // its own: later requests are signed in by the session cookie
            userSession = sessions.get(cookieSessionId);
        }
        // A cookie naming another session than the one found is ended too, e.g. when a new sign-in
        // replaces it.
        if (cookieSessionId != null && (userSession == null || !cookieSessionId.equals(userSession.getSessionId()))) {
            // the session of the cookie has ended
            removeSession(cookieSessionId);
        }
        if (userSession != null) {
            // put returns null only for an ID not yet known, so "sessionAdded" fires once per
            // session.
            if (sessions.put(userSession.getSessionId(), userSession) == null) {
                LOGGER.info("Session of user '{}' added.", userSession.getLoginName());
                fireEvent(SESSION_ADDED_TOPIC, userSession.getSessionId());
            }
            // The cookie is only sent when it does not already carry this session ID.
            if (!userSession.getSessionId().equals(cookieSessionId) && response != null) {
                response.addCookie(createSessionCookie(userSession.getSessionId()));
            }
            request.setAttribute(USER_SESSION_ATTRIBUTE, userSession);
        }
        return userSession;
    }

    void addConnection(String sessionId, Session connection) {
        connections.computeIfAbsent(sessionId, id -> ConcurrentHashMap.newKeySet()).add(connection);
    }

    void removeConnection(String sessionId, Session connection) {
        // Returning null drops the entry, so the map keeps no empty sets; a connection not in the
        // set leaves it as it was.
        connections.computeIfPresent(sessionId, (id, open) -> open.remove(connection) && open.isEmpty() ? null : open);
    }

    @Override
    public void broadcastMessage(String json) {
        // Reaches every session with an open connection, whether or not it is still in sessions.
        connections.keySet().forEach(sessionId -> sendByWebsocket(sessionId, json));
    }

    @Override
    public void sendByWebsocket(String sessionId, String json) {
        // A session without connections gets nothing; the concurrent key set allows connections to
        // come and go while it is iterated.
        for (Session connection : connections.getOrDefault(sessionId, Set.of())) {
            try {
                // The send is not awaited; only an error raised while starting it is caught, so
                // one broken connection does not keep the others from getting the message.
                connection.getRemote().sendStringByFuture(json);
            } catch (RuntimeException ex) {
                LOGGER.warn("Failed to send to a websocket connection of a session: {}", ex.getMessage());
            }
        }
    }

    @Override
    public void sendToUserRolesByWebsocketAsync(Set<String> roles, String topic, Object data) {
        // The caller returns at once; a message that cannot be converted is only logged and sent
        // to no one.
        CompletableFuture.runAsync(() -> {
            Map<String, Object> message = new HashMap<>();
            message.put("topic", topic);
            message.put("data", data);
            String json;
            try {
                json = JsonUtil.convertPojoToJsonString(message);
            } catch (JsonProcessingException ex) {
                LOGGER.error("Failed to convert the websocket message of the topic '{}'.", topic, ex);
                return;
            }
            // Only sessions in sessions holding any of the roles are reached.
            sessions.values().stream().filter(userSession -> userSession.hasAnyRole(roles))
                    .forEach(userSession -> sendByWebsocket(userSession.getSessionId(), json));
        });
    }

    private IdentityProvider getIdentityProvider() throws ModuleNotFoundException {
        // Read once, so a shutdown between the check and the use cannot leave a null module.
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
        // The entry is removed before the connections are closed, so their close callbacks find
        // nothing left to remove.
        Set<Session> open = connections.remove(sessionId);
        if (open != null) {
            open.forEach(Session::close);
        }
        UserSession removed = sessions.remove(sessionId);
        // Only a session still known fires "sessionRemoved", so removing it twice announces it
        // once.
        if (removed != null) {
            LOGGER.info("Session of user '{}' removed.", removed.getLoginName());
            fireEvent(SESSION_REMOVED_TOPIC, sessionId);
        }
    }

    private void fireEvent(String topic, String sessionId) {
        try {
            // Without an event manager the event is lost and only logged.
            eventManagerTracker.getService().fireEvent(topic, SESSION_ID_PROPERTY, sessionId);
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Failed to fire the event '{}'.", topic, ex);
        }
    }

    private class CoreModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
        @Override
        public void processLoadedModule(Module module) {
            LOGGER.info("{}.processLoadedModule module=...", getClass().getSimpleName());
            // This handler is registered for the "_core" module only.
            coreModule = (CoreModule) module;
        }
    }
}
