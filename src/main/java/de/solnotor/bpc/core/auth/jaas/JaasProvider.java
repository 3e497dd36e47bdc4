/*
 * Authenticates users through a JAAS LoginContext, keeps the resulting sessions in an in-memory
 * map keyed by session id, and offers user, organisation, role and right administration on top of
 * a Karaf BackingEngine. Session checks and administration calls locate a freshly built
 * BackingEngine by matching the login module configured under loginContextId against the
 * registered BackingEngineFactory services. Administration calls delegate to that engine when it
 * implements IdentityManager, otherwise to the plain BackingEngine API or
 * BackingEngineDataConverter. Several of them fall back to an optional
 * UnsupportedIdentityProviderOperationsFallbackHandler when the engine reports an operation as
 * unsupported. Every administration call that writes data serialises on one static lock, while
 * login, logout and session checks share the synchronized session map.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserSessionRequest;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.BackingEngineNotFoundException;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerUnsupportedOperationException;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.jaas.inubit.InubitUserSession;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.Generic;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;
import org.apache.karaf.jaas.modules.properties.PropertiesBackingEngine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Acts both as the login and session provider and as the administration facade. The fallback
 * handler it exposes stays null until its setter is called, and every fallback branch below checks
 * for that null before using it.
 */
public class JaasProvider implements IdentityProvider, IdentityManager, IdentityProviderWithUnsupportedOperationsFallbackHandler {

    private static final Logger LOGGER = LogManager.getLogger(JaasProvider.class);

    public static final String KARAF = "karaf";
    public static final String INUBIT = "inubit";
    public static final String JDBC = "jdbc";

    private final BundleContext bundleContext;
    /**
     * Holds sessions created by login or rebuilt by an ExtBackingEngine, keyed by session id.
     * Entries leave only in four places: expiry or a negative engine answer in checkSession,
     * logout, and updateSession. Each single get, put or remove is synchronized, but sequences of
     * them, such as get followed by remove, are not one atomic step.
     */
    private final Map<String, UserSession> sessionMap;
    /**
     * Handed to each JaasSession when it is created, so a change made through the setter applies
     * only to sessions created afterwards.
     */
    private int sessionExpirationInMinutes;
    /**
     * Name of the JAAS application configuration entry. It is used both to create every
     * LoginContext and to find the login module whose package selects the BackingEngineFactory.
     */
    private final String loginContextId;
    private UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler;
    private final CoreBundleConfiguration coreBundleConfiguration;

    /**
     * Static, so all JaasProvider instances loaded by the same class loader share this one lock.
     * Every method that writes through the BackingEngine holds it, while read methods and session
     * checks do not.
     */
    private static final Object BACKING_ENGINE_LOCK = new Object();

    /**
     * Sessions start empty, and the fallback handler is not a constructor argument. Logins made
     * before the handler is set therefore get no extra principals and no fallback for unsupported
     * operations.
     */
    public JaasProvider(BundleContext bundleContext, String loginContextId, int sessionExpirationInMinutes,
                        CoreBundleConfiguration coreBundleConfiguration) {
        LOGGER.info("JaasProvider bundleContext={}, loginContextId={}, sessionExpirationInMinutes={}, coreBundleConfiguration=...",
                bundleContext, loginContextId, sessionExpirationInMinutes);
        this.bundleContext = bundleContext;
        // HashMap wrapped in a synchronized view so that concurrent login, logout and checkSession
        // calls do not corrupt its internal structure.
        sessionMap = Collections.synchronizedMap(new HashMap<>());
        this.loginContextId = loginContextId;
        this.sessionExpirationInMinutes = sessionExpirationInMinutes;
        this.coreBundleConfiguration = coreBundleConfiguration;
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
    }

    public String getLoginContextId() {
        return loginContextId;
    }

    @Override
    public UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() {
        return unsupportedIdentityProviderOperationsFallbackHandler;
    }

    @Override
    public void setUnsupportedIdentityProviderOperationsFallbackHandler(UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler) {
        // Passing null turns off every fallback path. Unsupported operations then end in
        // IdentityManagerUnsupportedOperationException, and logins add no extra principals.
        this.unsupportedIdentityProviderOperationsFallbackHandler = unsupportedIdentityProviderOperationsFallbackHandler;
    }

    public void setSessionExpirationInMinutes(int sessionExpirationInMinutes) {
        this.sessionExpirationInMinutes = sessionExpirationInMinutes;
    }

    @Override
    public boolean isOwner(UserSession userSession) {
        // Ownership is decided by session class alone, not by whether the session is in
        // sessionMap. A null session yields false, because instanceof is false for null.
        return userSession instanceof JaasSession || userSession instanceof InubitUserSession;
    }

    /**
     * @param userSession                   session to check; null yields null
     * @param sessionCheckIntervalInSeconds is not used
     * @return userSession if valid or null
     */
    @Override
    public UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds) {
        LOGGER.debug("checkSession userSession=..., sessionCheckIntervalInSeconds={}", sessionCheckIntervalInSeconds);
        if (userSession == null) return null;
        // Only the id of the argument is used. The returned object is the cached or
        // engine-supplied session for that id, not necessarily the instance passed in.
        String sessionId = userSession.getSessionId();
        return checkSession(sessionId);
    }

    /**
     * Resolves an id in three ways. A cached session past its expiration date is evicted and null
     * is returned. A cached live session is confirmed again with the backing engine when that
     * engine is an ExtBackingEngine, and is evicted if the engine says no. An uncached id is
     * offered to an ExtBackingEngine, which may rebuild a session that is then cached. If there is
     * no engine, the engine is not an ExtBackingEngine, or the engine fails, the result found so
     * far, a cached session or null, is returned unchanged.
     */
    private UserSession checkSession(String sessionId) {
        LOGGER.debug("checkSession");
        // A null id returns null at once, without a map lookup or an engine build.
        if (sessionId == null) return null;
        UserSession userSession = sessionMap.get(sessionId);
        if (userSession != null) {
            // Milliseconds left before expiry. For example, an expiration time of 5000 ms checked
            // at a current time of 5000 ms gives 0, which already counts as expired. The same
            // session checked at 4000 ms gives 1000 and goes on to the engine check.
            long diff = userSession.getExpirationDate().getTime() - new Date().getTime();
            if (diff <= 0) {
                LOGGER.debug("session expired");
                sessionMap.remove(sessionId);
                userSession = null;
            } else {
                LOGGER.debug("try to check via BackingEngine");
                try {
                    // request backingEngine if session is ok (e.g. for inu)
                    BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                    // Only an ExtBackingEngine can confirm or supply sessions. For any other
                    // engine type the cached session is returned after the expiry test alone. Note
                    // that each live-session check still pays for a service lookup and an engine
                    // build first.
                    if (backingEngine instanceof ExtBackingEngine) {
                        ExtBackingEngine extBackingEngine = (ExtBackingEngine) backingEngine;
                        // A false answer is final for the cache. The entry is removed, so later
                        // calls with this id take the uncached branch and can only get a session
                        // back through the engine's getSession.
                        boolean sessionOk = extBackingEngine.checkSession(sessionId);
                        if (!sessionOk) {
                            LOGGER.info("BackingEngine returned false on session check; Session will be destroyed");
                            sessionMap.remove(sessionId);
                            userSession = null;
                        } else {
                            LOGGER.debug("session is ok");
                        }
                    } else {
                        LOGGER.debug("didn't find appropriate ExtBackingEngine");
                    }
                } catch (BackingEngineNotFoundException ex) {
                    LOGGER.debug("no BackingEngine found");
                } catch (IdentityProviderException ipe) {
                    LOGGER.debug("IdentityProviderException", ipe);
                } catch (UnsupportedOperationException uoe) {
                    LOGGER.debug("session check not supported by BackingEngine");
                }
            }
        } else {
            LOGGER.debug("no session found in cache, check BackingEngine");
            // check if backingEngine has valid session (e.g. when BPC restarted)

            try {
                // request backingEngine if session is ok (e.g. for inu)
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof ExtBackingEngine) {
                    ExtBackingEngine extBackingEngine = (ExtBackingEngine) backingEngine;
                    // create new session from existing inu session
                    userSession = extBackingEngine.getSession(sessionId);
                    // The rebuilt session is stored under the id that was asked for, not under its
                    // own getSessionId. Its expiration date is first tested on the next call for
                    // that id.
                    if (userSession != null) {
                        LOGGER.info("BackingEngine returned an session ; Session will be added");
                        sessionMap.put(sessionId, userSession);
                    } else {
                        LOGGER.debug("no session from BackingEngine");
                    }
                } else {
                    LOGGER.debug("didn't find appropriate ExtBackingEngine");
                }
            } catch (BackingEngineNotFoundException ex) {
                LOGGER.debug("no BackingEngine found");
            } catch (IdentityProviderException ipe) {
                LOGGER.debug("IdentityProviderException", ipe);
            } catch (UnsupportedOperationException uoe) {
                LOGGER.debug("session check not supported by BackingEngine");
            }
        }
        return userSession;
    }

    /**
     * @param tenant   tenant passed on to the callback handler
     * @param username
     * @param password
     * @return userSession
     * @throws IdentityProviderException
     */
    @Override
    public UserSession login(String tenant, String username, String password) throws IdentityProviderException {
        LOGGER.debug("login");
        // A fresh handler is created for each call. It is passed into the JaasSession, which is
        // what lets updateSession log in again later through getBpcCallbackHandler without asking
        // for the password.
        BpcCallbackHandler cbh = new BpcCallbackHandlerImpl();
        // toCharArray runs before any login attempt, so a null password ends in a
        // NullPointerException rather than an IdentityProviderException.
        cbh.setPassword(password.toCharArray());
        cbh.setUsername(username);
        cbh.setTenant(tenant);

        return login(cbh);
    }

    @Override
    public UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException {
        LOGGER.debug("login");
        // The steps run in a fixed order: JAAS login, optional enrichment of the Subject from the
        // fallback handler, session creation, the bpcNoFrontend check, and only then caching. A
        // failed or denied login therefore never enters sessionMap.
        try {
            // login jaas
            LoginContext lc = new LoginContext(loginContextId, bpcCallbackHandler);
            // A rejected login surfaces as LoginException, which the catch below maps to
            // AUTHENTICATION_LOGIN_FAILED with the original exception as cause.
            lc.login();

            // Principals from the handler are added to the Subject after JAAS has succeeded. The
            // user then carries whatever the login modules granted plus the handler's
            // organisations as GroupPrincipal, roles as RolePrincipal and rights as
            // RightPrincipal, all looked up by the callback handler's username.
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                Set<Organisation> userOrganisations = unsupportedIdentityProviderOperationsFallbackHandler.getUserOrganisations(bpcCallbackHandler.getUsername());
                for (Organisation userOrganisation : userOrganisations) {
                    lc.getSubject().getPrincipals().add(new GroupPrincipal(userOrganisation.getName()));
                }

                Set<Role> userRoles = unsupportedIdentityProviderOperationsFallbackHandler.getUserRoles(bpcCallbackHandler.getUsername());
                for (Role userRole : userRoles) {
                    lc.getSubject().getPrincipals().add(new RolePrincipal(userRole.getName()));
                }

                Set<Right> userRights = unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(bpcCallbackHandler.getUsername());
                for (Right userRight : userRights) {
                    lc.getSubject().getPrincipals().add(new RightPrincipal(userRight.getName()));
                }
            }

            // create new session if login was ok
            JaasSession session = new JaasSession(lc, bpcCallbackHandler, getBackingEngine(), sessionExpirationInMinutes);

            // The role check runs on the finished session but before caching, so a denied user
            // gets neither a map entry nor a returned session.
            if (session.hasRole("bpcNoFrontend")) {
                LOGGER.warn("Login denied because user has role bpcNoFrontend");
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED_USER_HAS_ROLE", MapUtil.mapOf("role", "bpcNoFrontend"));
            }

            // add session to cache
            sessionMap.put(session.getSessionId(), session);
            return session;
        } catch (IdentityProviderException ex) {
            // Passes through unchanged both the bpcNoFrontend denial and any engine lookup failure
            // raised while building the session. They keep their own error codes instead of
            // becoming generic login failures.
            throw ex;
        } catch (LoginException ex) {
            LOGGER.error("Error login", ex);
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_LOGIN_FAILED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED", ex);
        } catch (Exception ex) {
            // Anything else, including runtime failures in the fallback handler or in session
            // construction, is reported with the UNEXPECTED code.
            LOGGER.error("Unexpected error login", ex);
            throw new IdentityProviderException(CoreErrorCode.UNEXPECTED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED", ex);
        }
    }

    @Override
    public UserSession updateSession(UserSession oldSession, String newTenant) throws IdentityProviderException {
        LOGGER.debug("updateSession");
        // Only a JaasSession carrying its callback handler can be renewed, because the stored
        // credentials are replayed. Any other session type, or a JaasSession without a handler, is
        // rejected with IDENTITY_PROVIDER_CONFIG.
        if (!(oldSession instanceof JaasSession)) throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_JAAS_SESSION_UPDATE_FAILED");
        JaasSession oldJaasSession = (JaasSession) oldSession;
        if (oldJaasSession.getBpcCallbackHandler() == null) throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_JAAS_SESSION_UPDATE_FAILED");

        BpcCallbackHandler bpcCallbackHandler = oldJaasSession.getBpcCallbackHandler();
        // The old session's handler, now set to the new tenant, is replayed through login. Login
        // runs the full sequence again, including the bpcNoFrontend check, and caches a new
        // JaasSession.
        bpcCallbackHandler.setTenant(newTenant);
        UserSession newSession = login(bpcCallbackHandler);
        // The old session is removed only after the new login succeeded, so if login throws, the
        // old session stays cached. Unlike logout, destroy is not called on the old session here.
        sessionMap.remove(oldSession.getSessionId());
        return newSession;
    }

    @Override
    public void logout(String sessionId) {
        LOGGER.debug("logout");
        // An unknown or already removed id is ignored. destroy runs only for a session this
        // provider still had cached.
        UserSession session = sessionMap.remove(sessionId);
        if (session != null) {
            session.destroy();
        }
    }

    @Override
    public boolean canUpdateUserPasswords() throws IdentityProviderException {
        LOGGER.info("canUpdateUserPasswords");
        // Uses getBackingEngine rather than the throwing variant. A missing engine therefore
        // answers false, while a failing lookup still raises IdentityProviderException.
        BackingEngine backingEngine = getBackingEngine();
        if (backingEngine == null) return false;
        if (backingEngine instanceof PropertiesBackingEngine) {
            return true;
        } else {
            try {
                // getDeclaredMethod sees only methods declared on the engine's own class, not
                // inherited ones, and signals absence with NoSuchMethodException. Both
                // checkPassword(String, String) and updatePassword(String, String) must exist,
                // which is exactly what updateUserPassword invokes reflectively for non-properties
                // engines.
                boolean checkPasswordMethodExists = backingEngine.getClass().getDeclaredMethod("checkPassword", String.class, String.class) != null;
                boolean updatePasswordMethodExists = backingEngine.getClass().getDeclaredMethod("updatePassword", String.class, String.class) != null;
                return checkPasswordMethodExists && updatePasswordMethodExists;
            } catch (NullPointerException | NoSuchMethodException ex) {
                return false;
            }
        }
    }

    @Override
    public void updateUserPassword(String userName, String oldPassword, String newPassword) throws IdentityProviderException {
        LOGGER.info("updateUserPassword userName={}, oldPassword=..., newPassword=...", userName);
        // The shared lock is held from verifying the old password to writing the new one, so no
        // other locked write can change this user between the two steps.
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                // A PropertiesBackingEngine is read through its private fields and written with
                // addUser. The old password is checked through EncryptionSupport only, without the
                // extra plain-text comparison that replaceDefaultPasswordsOfShippedUsers enables.
                if (backingEngine instanceof PropertiesBackingEngine) {
                    PropertiesBackingEngine propertiesBackingEngine = (PropertiesBackingEngine) backingEngine;
                    if (!checkUserPassword(propertiesBackingEngine, userName, oldPassword, false))
                        throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_DOES_NOT_MATCH");
                    updateUserPassword(propertiesBackingEngine, userName, newPassword);
                } else {
                    // Any other engine, including one that implements IdentityManager, must
                    // declare both methods itself. A missing method raises NoSuchMethodException,
                    // and an exception inside the invoked method arrives wrapped in
                    // InvocationTargetException. Both end below with the UNEXPECTED code.
                    Method checkPasswordMethod = backingEngine.getClass().getDeclaredMethod("checkPassword", String.class, String.class);
                    // invoke returns the boolean result boxed, so it is compared with
                    // Boolean.FALSE. Only an explicit false counts as a password mismatch.
                    if (checkPasswordMethod.invoke(backingEngine, userName, oldPassword).equals(Boolean.FALSE))
                        throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_DOES_NOT_MATCH");
                    Method updatePasswordMethod = backingEngine.getClass().getDeclaredMethod("updatePassword", String.class, String.class);
                    updatePasswordMethod.invoke(backingEngine, userName, newPassword);
                }
            } catch (IdentityProviderException ex) {
                // Passes through unchanged the mismatch error thrown above and any engine lookup
                // failure.
                throw ex;
            } catch (UnsupportedOperationException ex) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED");
            } catch (Exception ex) {
                throw new IdentityProviderException(CoreErrorCode.UNEXPECTED, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD", ex);
            }
        }
    }

    @Override
    public UserSession requestUserSession(UserSessionRequest userSessionRequest) throws IdentityProviderException {
        LOGGER.debug("requestUserSession");
        // A request of any other type fails with IllegalArgumentException, which is not converted
        // into an IdentityProviderException.
        if (!(userSessionRequest instanceof HttpUserSessionRequest))
            throw new IllegalArgumentException("only support HttpUserSessionRequest");
        HttpUserSessionRequest httpUserSessionRequest = (HttpUserSessionRequest) userSessionRequest;
        // The session id comes from the cookie whose name CoreBundleConfiguration supplies. It is
        // resolved through the id-based checkSession, so an expired or rejected id falls through
        // to a form login.
        String sessionId = httpUserSessionRequest.getCookieValue(coreBundleConfiguration.getCookieName());
        UserSession userSession = checkSession(sessionId);
        if (userSession == null) {
            String username = httpUserSessionRequest.getFormParam("username");
            String password = httpUserSessionRequest.getFormParam("password");
            // A form login is tried only when both username and password form parameters are
            // present; if either is absent the result is null. Wrong credentials throw rather than
            // return null. tenantname goes through Generic.getValueOrDefault with an empty-string
            // default.
            if (username != null && password != null) {
                userSession = login(Generic.getValueOrDefault(httpUserSessionRequest.getFormParam("tenantname"), ""), username, password);
            }
        }
        return userSession;
    }

    /**
     * Finds the engine for the configured login module. Each AppConfigurationEntry of
     * loginContextId names its module class in the option org.apache.karaf.jaas.module. The first
     * BackingEngineFactory service whose implementation class lies in exactly the same package
     * builds the engine from that entry's options. Entries are tried in configuration order and
     * factories in the order the reference collection yields them, and null is returned when no
     * factory matches.
     */
    private BackingEngine getBackingEngineOfCurrentLoginModule() throws InvalidSyntaxException {
        LOGGER.debug("getBackingEngineOfCurrentLoginModule");
        Collection<ServiceReference<BackingEngineFactory>> backingEngineFactoryReferences
                = bundleContext.getServiceReferences(BackingEngineFactory.class, null);

        if (backingEngineFactoryReferences == null) return null;

        // Runs under doPrivileged so that the permission check for reading the JAAS configuration
        // is made against this class's protection domain rather than against every caller on the
        // stack.
        Configuration config = AccessController
                .doPrivileged(new PrivilegedAction<Configuration>() {
                    @Override
                    public Configuration run() {
                        return Configuration.getConfiguration();
                    }
                });

        AppConfigurationEntry[] entries = config.getAppConfigurationEntry(loginContextId);

        LOGGER.debug("loginContextId: " + loginContextId);

        for (AppConfigurationEntry entry : entries) {
            String loginModuleClassName = (String) entry.getOptions().get("org.apache.karaf.jaas.module");
            LOGGER.info("loginModuleClassName = {}", loginModuleClassName);

            // Cuts the simple class name off at the last dot. For a module class
            // x.y.z.SomeLoginModule the package is x.y.z. Only a factory class in x.y.z itself
            // matches, not one in a parent or child package, since the comparison below is plain
            // string equality.
            String loginModulePackageName = loginModuleClassName.substring(0, loginModuleClassName.lastIndexOf('.'));
            LOGGER.info("loginModulePackageName = {}", loginModulePackageName);

            Map<String, ?> loginModuleOptions = entry.getOptions();
            LOGGER.info("loginModuleOptions = {}", loginModuleOptions);

            for (ServiceReference<BackingEngineFactory> backingEngineFactoryReference : backingEngineFactoryReferences) {
                try {
                    // Each getService is paired with the ungetService in finally, which runs on
                    // continue and on return alike. The factory reference is released even for the
                    // factory whose engine is returned.
                    BackingEngineFactory backingEngineFactory = bundleContext.getService(backingEngineFactoryReference);

                    String backingEngineFactoryPackageName = backingEngineFactory.getClass().getPackage().getName();
                    LOGGER.info("backingEngineFactory package = {}", backingEngineFactoryPackageName);
                    if (!backingEngineFactoryPackageName.equals(loginModulePackageName)) continue;
                    LOGGER.info("backingEngineFactory = {}", backingEngineFactory);

                    // a new BackingEngine is built on every call so that the current configuration is used
                    return backingEngineFactory.build(loginModuleOptions);
                } finally {
                    bundleContext.ungetService(backingEngineFactoryReference);
                }
            }
        }
        return null;
    }

    /**
     * Returns null when nothing matches. Any exception from the lookup becomes an
     * IdentityProviderException with IDENTITY_PROVIDER_CONFIG. Used where a missing engine is
     * acceptable: building sessions in login and answering canUpdateUserPasswords.
     */
    private BackingEngine getBackingEngine() throws IdentityProviderException {
        LOGGER.debug("getBackingEngine");
        try {
            return getBackingEngineOfCurrentLoginModule();
        } catch (Exception ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_BACKING_ENGINE", ex);
        }
    }

    /**
     * Used by checkSession, updateUserPassword and every user, organisation, role and right
     * operation below. The null case throws inside the try, so the catch-all rewraps it with the
     * same configuration code. Callers therefore see a missing engine and a failed lookup as an
     * IdentityProviderException.
     */
    private BackingEngine getBackingEngineOrThrowExceptionWhenMissing() throws IdentityProviderException, BackingEngineNotFoundException {
        LOGGER.debug("getBackingEngineOrThrowExceptionWhenMissing");
        try {
            BackingEngine result = getBackingEngineOfCurrentLoginModule();
            if (result == null) throw new BackingEngineNotFoundException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            return result;
        } catch (Exception ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_BACKING_ENGINE", ex);
        }
    }

    @Override
    public User getUser(String userId) throws IdentityManagerException {
        // The shorter overloads of each operation below pass null for the absent session and
        // request. When the engine is a plain BackingEngine, these two arguments are not used at
        // all.
        return getUser(null, null, userId);
    }

    @Override
    public User getUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return getUser(requestingUserSession, null, userId);
    }

    @Override
    public User getUser(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("getUser");
        // An engine implementing IdentityManager receives the whole call, session and request
        // included. Otherwise the user is assembled from the plain BackingEngine by
        // BackingEngineDataConverter. Either unsupported-operation exception becomes
        // IdentityManagerUnsupportedOperationException. Everything else, an absent engine
        // included, becomes IM_EXCEPTION. Read operations like this take no lock.
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                IdentityManager identityManager = (IdentityManager) backingEngine;
                return identityManager.getUser(requestingUserSession, request, userId);
            } else {
                // only provide indirect support via the plain BackingEngine
                return BackingEngineDataConverter.getUser(backingEngine, userId);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            // getUser has no fallback-handler path, unlike the organisation, role and right
            // lookups further down.
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER", ex);
        }
    }

    @Override
    public List<User> getUsers() throws IdentityManagerException {
        return getUsers(null, null);
    }

    @Override
    public List<User> getUsers(UserSession requestingUserSession) throws IdentityManagerException {
        return getUsers(requestingUserSession, null);
    }

    @Override
    public List<User> getUsers(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getUsers");
        // Same delegation and error mapping as getUser, and likewise without a fallback, so an
        // engine that cannot list users reports the operation as unsupported.
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                IdentityManager identityManager = (IdentityManager) backingEngine;
                return identityManager.getUsers(requestingUserSession, request);
            } else {
                // only provide indirect support via the plain BackingEngine
                return BackingEngineDataConverter.getUsers(backingEngine);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USERS_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS", ex);
        }
    }

    @Override
    public Set<Organisation> getOrganisations() throws IdentityManagerException {
        return getOrganisations(null, null);
    }

    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession) throws IdentityManagerException {
        return getOrganisations(requestingUserSession, null);
    }

    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getOrganisations");
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                IdentityManager identityManager = (IdentityManager) backingEngine;
                return identityManager.getOrganisations(requestingUserSession, request);
            } else {
                // only provide indirect support via the plain BackingEngine
                return BackingEngineDataConverter.getOrganisations(backingEngine);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            // The fallback handler answers only when the engine reports the operation as
            // unsupported, and its result then replaces the engine's entirely. Anything the
            // handler throws leaves this method unwrapped, because the sibling catch below does
            // not see exceptions raised inside this catch block.
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) return unsupportedIdentityProviderOperationsFallbackHandler.getOrganisations();
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS", ex);
        }
    }

    @Override
    public Set<Role> getRoles() throws IdentityManagerException {
        return getRoles(null, null);
    }

    @Override
    public Set<Role> getRoles(UserSession requestingUserSession) throws IdentityManagerException {
        return getRoles(requestingUserSession, null);
    }

    @Override
    public Set<Role> getRoles(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getRoles");
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                IdentityManager identityManager = (IdentityManager) backingEngine;
                return identityManager.getRoles(requestingUserSession, request);
            } else {
                // only provide indirect support via the plain BackingEngine
                return BackingEngineDataConverter.getRoles(backingEngine);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            // Same fallback rule as getOrganisations, applied to the role list.
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) return unsupportedIdentityProviderOperationsFallbackHandler.getRoles();
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES", ex);
        }
    }

    @Override
    public Set<Right> getRights() throws IdentityManagerException {
        return getRights(null, null);
    }

    @Override
    public Set<Right> getRights(UserSession requestingUserSession) throws IdentityManagerException {
        return getRights(requestingUserSession, null);
    }

    @Override
    public Set<Right> getRights(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getRights");
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                IdentityManager identityManager = (IdentityManager) backingEngine;
                return identityManager.getRights(requestingUserSession, request);
            } else {
                // A plain BackingEngine offers no rights. This throw routes the call into the
                // catch below, where the fallback handler, if set, supplies them.
                throw new UnsupportedOperationException("Get rights is not supported by this identity provider.");
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) return unsupportedIdentityProviderOperationsFallbackHandler.getRights();
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS", ex);
        }
    }

    @Override
    public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
        return getUserOrganisations(null, null, userId);
    }

    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return getUserOrganisations(requestingUserSession, null, userId);
    }

    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("getUserOrganisations requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                IdentityManager identityManager = (IdentityManager) backingEngine;
                return identityManager.getUserOrganisations(requestingUserSession, request, userId);
            } else {
                // only provide indirect support via the plain BackingEngine
                return BackingEngineDataConverter.getUserOrganisations(backingEngine, userId, true);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            // Fallback lookup by user id. It runs only when the engine throws one of the two
            // unsupported-operation exceptions, and like the other fallbacks its own failures
            // propagate unwrapped.
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) return unsupportedIdentityProviderOperationsFallbackHandler.getUserOrganisations(userId);
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS", ex);
        }
    }

    @Override
    public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
        return getUserRoles(null, null, userId);
    }

    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return getUserRoles(requestingUserSession, null, userId);
    }

    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("getUserRoles requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                IdentityManager identityManager = (IdentityManager) backingEngine;
                return identityManager.getUserRoles(requestingUserSession, request, userId);
            } else {
                // only provide indirect support via the plain BackingEngine
                return BackingEngineDataConverter.getUserRoles(backingEngine, userId, true);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) return unsupportedIdentityProviderOperationsFallbackHandler.getUserRoles(userId);
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES_UNSUPPORTED", ex);
        } catch (Exception ex) {
            // Unlike most failures in this class, this one carries the user id as a message
            // parameter under the key user, as does the matching case in getUserRights.
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES", MapUtil.mapOf("user", userId), ex);
        }
    }

    @Override
    public Set<Right> getUserRights(String userId) throws IdentityManagerException {
        return getUserRights(null, null, userId);
    }

    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return getUserRights(requestingUserSession, null, userId);
    }

    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("getUserRights requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);
        try {
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                IdentityManager identityManager = (IdentityManager) backingEngine;
                return identityManager.getUserRights(requestingUserSession, request, userId);
            } else {
                // As with getRights, a plain engine has no rights, and this throw hands the lookup
                // to the fallback handler.
                throw new UnsupportedOperationException("Get user rights is not supported by this identity provider.");
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) return unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(userId);
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS", MapUtil.mapOf("user", userId), ex);
        }
    }

    @Override
    public void addUser(String userId, String userPassword) throws IdentityManagerException {
        addUser(null, null, userId, userPassword);
    }

    @Override
    public void addUser(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        addUser(requestingUserSession, null, userId, userPassword);
    }

    @Override
    public void addUser(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.info("addUser requestingUserSession={}, request={}, userId={}, userPassword=...", requestingUserSession, request, userId);
        // Writes follow the same delegation as reads but run under BACKING_ENGINE_LOCK. addUser
        // has no fallback, so an engine without it reports the operation as unsupported.
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    IdentityManager identityManager = (IdentityManager) backingEngine;
                    identityManager.addUser(requestingUserSession, request, userId, userPassword);
                } else {
                    // only provide indirect support via the plain BackingEngine
                    backingEngine.addUser(userId, userPassword);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED", ex);
            } catch (Exception ex) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER", ex);
            }
        }
    }

    @Override
    public void addUser(User user, String userPassword) throws IdentityManagerException {
        addUser(null, null, user, userPassword);
    }

    @Override
    public void addUser(UserSession requestingUserSession, User user, String userPassword) throws IdentityManagerException {
        addUser(requestingUserSession, null, user, userPassword);
    }

    @Override
    public void addUser(UserSession requestingUserSession, HttpServletRequest request, User user, String userPassword) throws IdentityManagerException {
        LOGGER.info("addUser requestingUserSession={}, request={}, user={}, userPassword=...", requestingUserSession, request, user);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                // With a plain engine only the User's id and the password reach storage. No other
                // property of the User object is passed on.
                if (backingEngine instanceof IdentityManager) {
                    IdentityManager identityManager = (IdentityManager) backingEngine;
                    identityManager.addUser(requestingUserSession, request, user, userPassword);
                } else {
                    // only provide indirect support via the plain BackingEngine
                    backingEngine.addUser(user.getId(), userPassword);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED", ex);
            } catch (Exception ex) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER", ex);
            }
        }
    }

    @Override
    public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
        addOrganisation(null, null, userId, orgName);
    }

    @Override
    public void addOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
        addOrganisation(requestingUserSession, null, userId, orgName);
    }

    @Override
    public void addOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId, String orgName) throws IdentityManagerException {
        LOGGER.info("addOrganisation requestingUserSession={}, request={}, userId={}, orgName={}", requestingUserSession, request, userId, orgName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                // A plain BackingEngine models an organisation as a group, so the user is added to
                // the group named orgName.
                if (backingEngine instanceof IdentityManager) {
                    IdentityManager identityManager = (IdentityManager) backingEngine;
                    identityManager.addOrganisation(requestingUserSession, request, userId, orgName);
                } else {
                    // only provide indirect support via the plain BackingEngine
                    backingEngine.addGroup(userId, orgName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                // Without a handler, the unsupported error is thrown straight out of this catch
                // block and is not seen by the catch-all below. With a handler, its failures are
                // wrapped under the same message key as engine failures.
                if (unsupportedIdentityProviderOperationsFallbackHandler == null) throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED", ex);
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.addOrganisation(userId, orgName);
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION", e);
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION", ex);
            }
        }
    }

    @Override
    public void addRight(String userId, String rightName) throws IdentityManagerException {
        addRight(null, null, userId, rightName);
    }

    @Override
    public void addRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
        addRight(requestingUserSession, null, userId, rightName);
    }

    @Override
    public void addRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName) throws IdentityManagerException {
        LOGGER.info("addRight requestingUserSession={}, request={}, userId={}, rightName={}", requestingUserSession, request, userId, rightName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                // Rights can only be written by an IdentityManager engine or by the fallback
                // handler.
                if (backingEngine instanceof IdentityManager) {
                    IdentityManager identityManager = (IdentityManager) backingEngine;
                    identityManager.addRight(requestingUserSession, request, userId, rightName);
                } else {
                    throw new UnsupportedOperationException("Add right to user is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                // Same handler rule as addOrganisation.
                if (unsupportedIdentityProviderOperationsFallbackHandler == null) throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED", ex);
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.addRight(userId, rightName);
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER", e);
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER", ex);
            }
        }
    }

    @Override
    public void addRole(String userId, String roleName) throws IdentityManagerException {
        addRole(null, null, userId, roleName);
    }

    @Override
    public void addRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        addRole(requestingUserSession, null, userId, roleName);
    }

    @Override
    public void addRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName) throws IdentityManagerException {
        LOGGER.info("addRole requestingUserSession={}, request={}, userId={}, roleName={}", requestingUserSession, request, userId, roleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                // On a plain engine the role is assigned to the user directly through addRole, not
                // to any group.
                if (backingEngine instanceof IdentityManager) {
                    IdentityManager identityManager = (IdentityManager) backingEngine;
                    identityManager.addRole(requestingUserSession, request, userId, roleName);
                } else {
                    // only provide indirect support via the plain BackingEngine
                    backingEngine.addRole(userId, roleName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                // Same handler rule as addOrganisation.
                if (unsupportedIdentityProviderOperationsFallbackHandler == null) throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED", ex);
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.addRole(userId, roleName);
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER", e);
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER", ex);
            }
        }
    }

    @Override
    public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        addOrganisationRole(null, null, orgName, roleName);
    }

    @Override
    public void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
        addOrganisationRole(requestingUserSession, null, orgName, roleName);
    }

    @Override
    public void addOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName, String roleName) throws IdentityManagerException {
        LOGGER.info("addOrganisationRole requestingUserSession={}, request={}, orgName={}, roleName={}", requestingUserSession, request, orgName, roleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                // On a plain engine the role is attached to the group named orgName through
                // addGroupRole. This operation has no fallback handler path.
                if (backingEngine instanceof IdentityManager) {
                    IdentityManager identityManager = (IdentityManager) backingEngine;
                    identityManager.addOrganisationRole(requestingUserSession, request, orgName, roleName);
                } else {
                    // only provide indirect support via the plain BackingEngine
                    backingEngine.addGroupRole(orgName, roleName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED", ex);
            } catch (Exception ex) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION", ex);
            }
        }
    }

    @Override
    public void deleteUser(String userId) throws IdentityManagerException {
        deleteUser(null, null, userId);
    }

    @Override
    public void deleteUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        deleteUser(requestingUserSession, null, userId);
    }

    @Override
    public void deleteUser(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("deleteUser requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                // No fallback exists; a user can only be removed by the engine.
                if (backingEngine instanceof IdentityManager) {
                    IdentityManager identityManager = (IdentityManager) backingEngine;
                    identityManager.deleteUser(requestingUserSession, request, userId);
                } else {
                    // only provide indirect support via the plain BackingEngine
                    backingEngine.deleteUser(userId);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_UNSUPPORTED", ex);
            } catch (Exception ex) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER", ex);
            }
        }
    }

    @Override
    public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
        deleteOrganisation(null, null, userId, orgName);
    }

    @Override
    public void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
        deleteOrganisation(requestingUserSession, null, userId, orgName);
    }

    @Override
    public void deleteOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId, String orgName) throws IdentityManagerException {
        LOGGER.info("deleteOrganisation requestingUserSession={}, request={}, userId={}, orgName={}",requestingUserSession, request, userId, orgName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                // On a plain engine the user is taken out of the group named orgName through
                // deleteGroup, which takes the user id first.
                if (backingEngine instanceof IdentityManager) {
                    IdentityManager identityManager = (IdentityManager) backingEngine;
                    identityManager.deleteOrganisation(requestingUserSession, request, userId, orgName);
                } else {
                    // only provide indirect support via the plain BackingEngine
                    backingEngine.deleteGroup(userId, orgName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                // Same handler rule as addOrganisation, used here for removal.
                if (unsupportedIdentityProviderOperationsFallbackHandler == null) throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED", ex);
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.deleteOrganisation(userId, orgName);
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION", e);
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION", ex);
            }
        }
    }

    @Override
    public void deleteRole(String userId, String roleName) throws IdentityManagerException {
        deleteRole(null, null, userId, roleName);
    }

    @Override
    public void deleteRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        deleteRole(requestingUserSession, null, userId, roleName);
    }

    @Override
    public void deleteRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName) throws IdentityManagerException {
        LOGGER.info("deleteRole requestingUserSession={}, request={}, userId={}, roleName={}", requestingUserSession, request, userId, roleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    IdentityManager identityManager = (IdentityManager) backingEngine;
                    identityManager.deleteRole(requestingUserSession, request, userId, roleName);
                } else {
                    // only provide indirect support via the plain BackingEngine
                    backingEngine.deleteRole(userId, roleName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                // Same handler rule as addOrganisation, used here for removal.
                if (unsupportedIdentityProviderOperationsFallbackHandler == null) throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED", ex);
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.deleteRole(userId, roleName);
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER", e);
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER", ex);
            }
        }
    }

    @Override
    public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        deleteOrganisationRole(null, null, orgName, roleName);
    }

    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
        deleteOrganisationRole(requestingUserSession, null, orgName, roleName);
    }

    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName, String roleName) throws IdentityManagerException {
        LOGGER.info("deleteOrganisationRole requestingUserSession={}, request={}, orgName={}, roleName={}", requestingUserSession, request, orgName, roleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                // Mirrors addOrganisationRole through deleteGroupRole, again with no fallback.
                if (backingEngine instanceof IdentityManager) {
                    IdentityManager identityManager = (IdentityManager) backingEngine;
                    identityManager.deleteOrganisationRole(requestingUserSession, request, orgName, roleName);
                } else {
                    // only provide indirect support via the plain BackingEngine
                    backingEngine.deleteGroupRole(orgName, roleName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED", ex);
            } catch (Exception ex) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION", ex);
            }
        }
    }

    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {
        deleteRight(null, null, userId, rightName);
    }

    @Override
    public void deleteRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
        deleteRight(requestingUserSession, null, userId, rightName);
    }

    @Override
    public void deleteRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName) throws IdentityManagerException {
        LOGGER.info("deleteRight requestingUserSession={}, request={}, userId={}, rightName={}", requestingUserSession, request, userId, rightName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    IdentityManager identityManager = (IdentityManager) backingEngine;
                    identityManager.deleteRight(requestingUserSession, request, userId, rightName);
                } else {
                    // Removing a right, like adding one, reaches the fallback handler only through
                    // this throw.
                    throw new UnsupportedOperationException("Deleting a user right is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                if (unsupportedIdentityProviderOperationsFallbackHandler == null) throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED", ex);
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.deleteRight(userId, rightName);
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER", e);
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER", ex);
            }
        }
    }

    @Override
    public void updateUser(User user) throws IdentityManagerException {
        updateUser(null, null, user);
    }

    @Override
    public void updateUser(UserSession requestingUserSession, User user) throws IdentityManagerException {
        updateUser(requestingUserSession, null, user);
    }

    @Override
    public void updateUser(UserSession requestingUserSession, HttpServletRequest request, User user) throws IdentityManagerException {
        LOGGER.info("updateUser requestingUserSession={}, request={}, user={}", requestingUserSession, request, user);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                // Only an IdentityManager engine can update a User. Plain and any other engines
                // report the operation as unsupported, with no fallback.
                if (backingEngine instanceof IdentityManager) {
                    IdentityManager identityManager = (IdentityManager) backingEngine;
                    identityManager.updateUser(requestingUserSession, request, user);
                } else {
                    throw new UnsupportedOperationException("Updating a user is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED", ex);
            } catch (Exception ex) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER", ex);
            }
        }
    }

    @Override
    public void updateUserPassword(String userId, String userPassword) throws IdentityManagerException {
        updateUserPassword(null, null, userId, userPassword);
    }

    @Override
    public void updateUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        updateUserPassword(requestingUserSession, null, userId, userPassword);
    }

    @Override
    public void updateUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.info("updateUserPassword requestingUserSession={}, request={}, userId={}, userPassword=...", requestingUserSession, request, userId);
        synchronized (BACKING_ENGINE_LOCK) {
            // Administrative reset that never checks the old password. Unlike the IdentityProvider
            // variant above, it prefers an IdentityManager engine, handles PropertiesBackingEngine
            // directly, and uses no reflection.
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager) {
                    IdentityManager identityManager = (IdentityManager) backingEngine;
                    identityManager.updateUserPassword(requestingUserSession, request, userId, userPassword);
                } else if (backingEngine instanceof PropertiesBackingEngine) {
                    PropertiesBackingEngine propertiesBackingEngine = (PropertiesBackingEngine) backingEngine;
                    updateUserPassword(propertiesBackingEngine, userId, userPassword);
                } else {
                    throw new UnsupportedOperationException("Updating a user password is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED", ex);
            } catch (Exception ex) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD", ex);
            }
        }
    }

    /**
     * Calling addUser with an existing user name is what replaces the stored password here.
     */
    private void updateUserPassword(PropertiesBackingEngine propertiesBackingEngine, String userName, String password) {
        LOGGER.info("updateUserPassword propertiesBackingEngine=..., userName={}, password=...", userName);
        propertiesBackingEngine.addUser(userName, password);
    }

    @Override
    public boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException {
        return checkUserPassword(null, null, userId, userPassword);
    }

    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        return checkUserPassword(requestingUserSession, null, userId, userPassword);
    }

    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.info("checkUserPassword requestingUserSession={}, request={}, userId={}, userPassword=...", requestingUserSession, request, userId);
        try {
            // An engine implementing IdentityManager is asked first, even if it is also a
            // PropertiesBackingEngine. The properties path checks through EncryptionSupport only,
            // without the plain-text comparison.
            BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager) {
                IdentityManager identityManager = (IdentityManager) backingEngine;
                return identityManager.checkUserPassword(requestingUserSession, request, userId, userPassword);
            } else if (backingEngine instanceof PropertiesBackingEngine) {
                PropertiesBackingEngine propertiesBackingEngine = (PropertiesBackingEngine) backingEngine;
                return checkUserPassword(propertiesBackingEngine, userId, userPassword, false);
            } else {
                throw new UnsupportedOperationException("Checking the user password is not supported by this identity provider.");
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED", ex);
        } catch (Exception ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD", ex);
        }
    }

    /**
     * Reads the engine's private encryptionSupport and users fields by reflection. If either field
     * is absent or inaccessible, NoSuchFieldException or IllegalAccessException reaches the
     * caller. Both fields are read again on every call.
     */
    private boolean checkUserPassword(PropertiesBackingEngine propertiesBackingEngine, String userName, String passwordToCheck, boolean additionalPlainTextCheck) throws NoSuchFieldException, IllegalAccessException {
        LOGGER.info("checkUserPassword propertiesBackingEngine=..., userName={}, passwordToCheck=..., additionalPlainTextCheck={}", userName, additionalPlainTextCheck);

        Field privateEncryptionSupportField
                = PropertiesBackingEngine.class.getDeclaredField("encryptionSupport");
        privateEncryptionSupportField.setAccessible(true);
        EncryptionSupport encryptionSupport = (EncryptionSupport) privateEncryptionSupportField.get(propertiesBackingEngine);

        Field privatePropertiesField
                = PropertiesBackingEngine.class.getDeclaredField("users");
        privatePropertiesField.setAccessible(true);
        Object usersObject = privatePropertiesField.get(propertiesBackingEngine);
        // Stored values are comma-separated with the password first. For an entry such as
        // abc,admin,viewer the split gives three parts and infos[0] is abc. A name that is not a
        // key yields null, and the method returns false.
        String userInfos = (String) ((Map<?, ?>) usersObject).get(userName);

        // see UserPrincipal for infos
        if (userInfos != null) {
            String[] infos = userInfos.split(",");
            String encCurrentPassword = infos[0];

            //check for potential plain text password
            if (additionalPlainTextCheck && encCurrentPassword != null && encCurrentPassword.equals(passwordToCheck)) {
                return true;
            } else {
                return encryptionSupport.checkPassword(passwordToCheck, encCurrentPassword);
            }
        }
        return false;
    }

    /**
     * Acts only on a PropertiesBackingEngine; with any other engine type no password changes and
     * nothing is logged. Each listed user whose stored password still matches defaultPassword, as
     * plain text or through EncryptionSupport, gets a newly generated random UUID string as
     * password. That new password is neither returned nor logged. The whole loop runs under
     * BACKING_ENGINE_LOCK.
     */
    public void replaceDefaultPasswordsOfShippedUsers(String defaultPassword, List<String> shippedUsers) {
        LOGGER.info("replaceDefaultPasswordsOfShippedUsers defaultPassword=..., shippedUsers={}", shippedUsers);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof PropertiesBackingEngine) {
                    PropertiesBackingEngine propertiesBackingEngine = (PropertiesBackingEngine) backingEngine;
                    for (String shippedUser : shippedUsers) {
                        if (checkUserPassword(propertiesBackingEngine, shippedUser, defaultPassword, true)) {
                            updateUserPassword(propertiesBackingEngine, shippedUser, UUIDGenerator.randomUUID());
                        }
                    }
                }
            } catch (IdentityProviderException | BackingEngineNotFoundException ex) {
                // Engine lookup happens before the loop, so when this path is taken no password
                // has been replaced. The failure is only logged, and the method returns normally.
                LOGGER.info("Failed to get the backing engine of the JAAS provider.");
            } catch (NoSuchFieldException | IllegalAccessException ex) {
                // The private fields are read on the first checkUserPassword call, so this path is
                // taken before any password is replaced. Runtime exceptions are not caught here
                // and reach the caller.
                LOGGER.warn("Hey BPC devs, it seems that a Karaf implementation has been changed and your code must be updated.", ex);
            }
        }
    }

}
