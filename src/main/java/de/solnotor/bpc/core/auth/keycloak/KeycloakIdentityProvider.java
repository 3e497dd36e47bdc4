/*
 * Connects the application to a Keycloak server as both its OIDC login provider and its identity
 * manager. It lists users, groups (as organisations) and roles through Keycloak's admin API,
 * creates, updates and deletes users, swaps a user's token for another user's through token
 * exchange, and builds links to Keycloak account pages. Most request-bound methods follow one
 * path: resolve a discovery URL, call KeycloakAdminApi, turn the returned DTOs into API objects
 * through the factories, and wrap any failure that is not already an IdentityManagerException. The
 * state they share is a client-credentials access token and the discovery URL it came from. A
 * single-thread scheduler, started in the constructor and stopped in destroy, keeps that token
 * renewed. Most overloads without an HttpServletRequest throw the unsupported-operation exception,
 * and rights operations go to the inherited fallback handler.
 */
package de.solnotor.bpc.core.auth.keycloak;

import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerUnsupportedOperationException;
import de.solnotor.bpc.core.apikey.APIKeySession;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.UserNotFoundException;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakGroupDto;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakRoleDto;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakUserDto;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import net.minidev.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Members used here but not declared here, such as providerMetadata, OIDC_ACCESS_TOKEN,
 * _fetchAccessToken, createUserSession, refreshTokensWithFocusOnExpiredAccessToken and
 * unsupportedIdentityProviderOperationsFallbackHandler, come from OidcIdentityProvider or its
 * supertypes.
 */
public class KeycloakIdentityProvider extends OidcIdentityProvider implements IdentityManager {

    private static final Logger LOGGER = LogManager.getLogger(KeycloakIdentityProvider.class);
    public static final String CONFIG_KEY = "keycloak";

    /**
     * The OIDC client id from the configuration. It selects the client roles, authenticates the
     * token exchange in impersonateUser, and goes into each account-action URL.
     */
    private final String clientId;
    /**
     * Client secret, sent only in the token-exchange form of impersonateUser.
     */
    private final String clientSecret;
    /**
     * Client-credentials token injected into qualifying API-key sessions. It is null until the
     * first successful fetch, and it becomes null again after every discovery URI fails. Renewals
     * on the scheduler thread replace it while request threads read it.
     */
    private AccessToken clientAccessToken;
    /**
     * The discovery URI that issued the current clientAccessToken. It is returned together with
     * the injected token so that the URL and the token always belong to the same Keycloak
     * endpoint.
     */
    private String oidcDiscoveryUrlForClientAccessToken;
    /**
     * Runs the self-rescheduling token renewal on one daemon thread. It is created during
     * construction and shut down either in destroy or when the first fetch fails.
     */
    private ScheduledExecutorService scheduler;

    public KeycloakIdentityProvider(BundleContext bundleContext, IdentityProviderConfiguration configuration,
            int sessionExpirationMinutes) throws URISyntaxException, IdentityProviderException, IllegalArgumentException {
        super(bundleContext, configuration, sessionExpirationMinutes);
        this.clientId = configuration.getOidcClientId();
        this.clientSecret = configuration.getOidcClientSecret();

        // A failed first fetch does not fail construction, because initClientAccessToken catches
        // and logs it. The provider still serves users' own sessions, and API-key sessions then
        // take the normal request-URL discovery path because clientAccessToken stays null.
        this.initClientAccessToken();
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");

        // shutdownNow cancels the next scheduled renewal and interrupts any fetch in progress,
        // which ends the renewal chain. The isShutdown check skips the call when construction
        // already shut the scheduler down.
        if (scheduler != null && !scheduler.isShutdown())
            scheduler.shutdownNow();

        super.destroy();
    }

    // <editor-fold defaultstate="collapsed" desc="Users and Organisations">
    @Override
    public User getUser(String userId) throws IdentityManagerException {
        // Each overload here that lacks an HttpServletRequest only logs a warning and throws.
        // Callers must use the overload that takes a request.
        LOGGER.warn("getUser deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public User getUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.warn("getUser deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    /**
     * Resolves the discovery URL, looks up the Keycloak user whose user name equals userId, and
     * maps that user to a User.
     */
    @Override
    public User getUser(UserSession requestingUserSession, HttpServletRequest request, String userId)
            throws IdentityManagerException {
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakUserDto user = KeycloakAdminApi.getUserByUserName(discoveryUrl, requestingUserSession, userId);
            // A null result means Keycloak found no user with that name. The UserNotFoundException
            // passes through one of the catch blocks below and is logged there.
            if (user == null)
                throw new UserNotFoundException(userId);

            return getUser(user);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the user '" + userId + "'.", ex);
            throw ex;

        } catch (Exception ex) {
            LOGGER.error("Failed to get the user '" + userId + "'.", ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USER", MapUtil.mapOf("user", userId), ex);
        }
    }

    @Override
    public List<User> getUsers() throws IdentityManagerException {
        LOGGER.warn("getUsers deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public List<User> getUsers(UserSession requestingUserSession) throws IdentityManagerException {
        LOGGER.warn("getUsers deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public List<User> getUsers(UserSession requestingUserSession, HttpServletRequest request)
            throws IdentityManagerException {
        LOGGER.info("getUsers requestingUserSession={}, request={}", requestingUserSession, request);
        try {
            // The system property is read on every call, so changing it switches strategies at
            // runtime. Any value other than "true" (case ignored), including the default, selects
            // pagination.
            boolean fetchAllKeycloakUsersWithOneCall = Boolean.parseBoolean(System
                    .getProperty("bpc.fetch.all.keycloak.users.with.one.call", "false"));
            if (fetchAllKeycloakUsersWithOneCall)
                return getAllUsersWithOneCall(requestingUserSession, request);
            else
                return getAllUsersByUsingPagination(requestingUserSession, request);

        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the users.", ex);
            throw ex;

        } catch (Exception ex) {
            LOGGER.error("Failed to get the users.", ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS", ex);
        }
    }

    /**
     * Fetches every user in one admin request. A null response gives an empty list, and each DTO
     * is mapped through getUser(KeycloakUserDto).
     */
    private List<User> getAllUsersWithOneCall(UserSession requestingUserSession, HttpServletRequest request)
            throws KeycloakException, IOException, ExecutionException, InterruptedException,
            RestWebServiceClientInitException, TimeoutException, IdentityProviderException {
        LOGGER.debug("getAllUsersWithOneCall requestingUserSession={}, request={}", requestingUserSession, request);
        String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
        List<User> result = new ArrayList<>();
        List<KeycloakUserDto> users = KeycloakAdminApi.getUsers(discoveryUrl, requestingUserSession);
        if (users != null) {
            for (KeycloakUserDto user : users) {
                result.add(getUser(user));
            }
        }
        return result;
    }

    /**
     * Fetches users page by page and appends each page in order.
     */
    private List<User> getAllUsersByUsingPagination(UserSession requestingUserSession, HttpServletRequest request)
            throws KeycloakException, IOException, ExecutionException, InterruptedException,
            RestWebServiceClientInitException, TimeoutException, IdentityProviderException {
        LOGGER.debug("getAllUsersByUsingPagination requestingUserSession={}, request={}", requestingUserSession,
                request);
        String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
        List<User> result = new ArrayList<>();
        boolean receivedAllUsers = false;
        int offset = 0;
        // The limit is read per call and defaults to 250. A value that is not a number throws
        // NumberFormatException, which getUsers wraps into an IdentityManagerException.
        int limit = Integer.parseInt(System.getProperty("bpc.fetch.all.keycloak.users.limit", "250"));
        do {
            List<KeycloakUserDto> users = KeycloakAdminApi.getUsers(discoveryUrl, requestingUserSession, offset, limit);
            if (users != null && !users.isEmpty()) {
                for (KeycloakUserDto user : users) {
                    result.add(getUser(user));
                }
                // The offset moves forward only after a non-empty page, so the next request starts
                // right after the users already received.
                offset += limit;
            }
            // Worked example with limit 250: 600 users take requests at offsets 0, 250 and 500,
            // and the third returns 100 (fewer than 250), which stops the loop. With exactly 500
            // users the third request comes back empty, so three calls are made.
            if (users == null || users.isEmpty() || users.size() < limit)
                receivedAllUsers = true;
        } while (!receivedAllUsers);
        return result;
    }

    /**
     * Walks the group tree depth first, adding each group before its subgroups. A null list adds
     * nothing. Whether two groups with the same name collapse into one entry depends on
     * Organisation's equality.
     */
    private void addKeycloakGroupsAsOrganisations(Set<Organisation> result, List<KeycloakGroupDto> groups,
            KeycloakGroupDto parentGroup) {
        if (groups != null)
            for (KeycloakGroupDto group : groups) {
                result.add(getOrganisation(group, parentGroup));
                if (group.getSubGroups() != null) {
                    // The current group is passed as the parent for its subgroups. getOrganisation
                    // builds the organisation from the group name alone.
                    addKeycloakGroupsAsOrganisations(result, group.getSubGroups(), group);
                }
            }
    }

    @Override
    public Set<Organisation> getOrganisations() throws IdentityManagerException {
        LOGGER.warn("getOrganisations deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession) throws IdentityManagerException {
        LOGGER.warn("getOrganisations deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession, HttpServletRequest request)
            throws IdentityManagerException {
        LOGGER.info("getOrganisations requestingUserSession={}, request={}", requestingUserSession, request);
        Set<Organisation> result = new HashSet<>();
        try {
            // The discovery URL may be the client token's URL when an admin API-key session gets
            // the client token injected.
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            List<KeycloakGroupDto> groups = KeycloakAdminApi.getGroups(discoveryUrl, requestingUserSession);
            // The top-level call has no parent, so the tree is flattened from its roots into the
            // shared result set.
            addKeycloakGroupsAsOrganisations(result, groups, null);
            return result;

        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the organisations.", ex);
            throw ex;

        } catch (Exception ex) {
            LOGGER.error("Failed to get the organisations.", ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS", ex);
        }
    }

    @Override
    public Set<Role> getRoles() throws IdentityManagerException {
        LOGGER.warn("getRoles deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public Set<Role> getRoles(UserSession requestingUserSession) throws IdentityManagerException {
        LOGGER.warn("getRoles deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public Set<Role> getRoles(UserSession requestingUserSession, HttpServletRequest request)
            throws IdentityManagerException {
        LOGGER.info("getRoles requestingUserSession={}, request={}", requestingUserSession, request);

        // Collects realm roles and client roles into one set. Each source has its own try block so
        // that one failing does not discard the other.
        KeycloakRolesCollector rolesCollector = new KeycloakRolesCollector();

        IdentityManagerException realmRolesException = null;
        IdentityManagerException clientRolesException = null;

        try {
            // This call can inject the client token into an API-key session. The client-roles
            // block below calls it again and gets the same URL.
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            List<KeycloakRoleDto> realmRoles = KeycloakAdminApi.getRealmRoles(discoveryUrl, requestingUserSession);
            rolesCollector.addFromKeycloakResponse(realmRoles);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the realm-roles.", ex);
            realmRolesException = ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the realm-roles.", ex);
            // Failures here are stored, not thrown, so the client-role request still runs.
            realmRolesException = new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES", ex);
        }

        try {
            // Client roles use the same discovery URL as the realm roles, the one of an injected
            // client token.
            List<KeycloakRoleDto> clientRoles = KeycloakAdminApi.getClientRoles(
                    getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request), requestingUserSession,
                    clientId);
            rolesCollector.addFromKeycloakResponse(clientRoles);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the roles.", ex);
            clientRolesException = ex;

        } catch (Exception ex) {
            LOGGER.error("Failed to get the roles.", ex);
            clientRolesException = new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES", ex);
        }

        // The method throws only when both sources failed, and then the realm-roles exception is
        // thrown. If only client roles fail, for example, the realm roles are returned and the
        // error is only logged.
        if (realmRolesException != null && clientRolesException != null)
            throw realmRolesException;

        return rolesCollector.asSet();
    }

    @Override
    public Set<Right> getRights() throws IdentityManagerException {
        LOGGER.warn("getRights deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public Set<Right> getRights(UserSession requestingUserSession) throws IdentityManagerException {
        LOGGER.warn("getRights deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public Set<Right> getRights(UserSession requestingUserSession, HttpServletRequest request)
            throws IdentityManagerException {
        LOGGER.info("getRights requestingUserSession={}, request={}", requestingUserSession, request);
        // Keycloak rights are not queried. Rights come only from the inherited fallback handler,
        // and without one the call is unsupported.
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            return unsupportedIdentityProviderOperationsFallbackHandler.getRights();
        } else {
            throw new IdentityManagerUnsupportedOperationException(
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
        }
    }

    @Override
    public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
        LOGGER.warn("getUserOrganisations deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, String userId)
            throws IdentityManagerException {
        LOGGER.warn("getUserOrganisations deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, HttpServletRequest request,
            String userId) throws IdentityManagerException {
        LOGGER.info("getUserOrganisations requestingUserSession={}, request={}, userId={}", requestingUserSession,
                request, userId);
        Set<Organisation> result = new HashSet<>();
        try {
            // Lists the groups of the given user. They are flattened the same way as in
            // getOrganisations, including any subgroups present in the response.
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            List<KeycloakGroupDto> userGroups = KeycloakAdminApi.getUserGroups(discoveryUrl, requestingUserSession,
                    userId);
            addKeycloakGroupsAsOrganisations(result, userGroups, null);
            return result;

        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the user groups.", ex);
            throw ex;

        } catch (Exception ex) {
            LOGGER.error("Failed to get the user groups.", ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS", MapUtil.mapOf("user", userId), ex);
        }
    }

    @Override
    public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
        LOGGER.warn("getUserRoles deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.warn("getUserRoles deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, HttpServletRequest request, String userId)
            throws IdentityManagerException {
        LOGGER.info("getUserRoles requestingUserSession={}, request={}, userId={}", requestingUserSession, request,
                userId);

        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);

            // Merges the user's realm roles and the roles for this clientId into one set. Both
            // admin calls share one discovery URL.
            KeycloakRolesCollector rolesCollector = new KeycloakRolesCollector();

            List<KeycloakRoleDto> userRealmRoles = KeycloakAdminApi.getUserRealmRoles(discoveryUrl,
                    requestingUserSession, userId);
            rolesCollector.addFromKeycloakResponse(userRealmRoles);

            List<KeycloakRoleDto> userClientRoles = KeycloakAdminApi.getUserClientRoles(discoveryUrl,
                    requestingUserSession, userId, clientId);
            rolesCollector.addFromKeycloakResponse(userClientRoles);

            return rolesCollector.asSet();

        } catch (Exception ex) {
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES", MapUtil.mapOf("user", userId), ex);
        }
    }

    @Override
    public Set<Right> getUserRights(String userId) throws IdentityManagerException {
        LOGGER.warn("getUserRights deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.warn("getUserRights deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, HttpServletRequest request, String userId)
            throws IdentityManagerException {
        LOGGER.info("getUserRights requestingUserSession={}, request={}, userId={}", requestingUserSession, request,
                userId);
        // As with getRights, user rights come only from the fallback handler. userId is passed on
        // unchanged.
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            return unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(userId);
        } else {
            throw new IdentityManagerUnsupportedOperationException(
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
        }
    }

    private User getUser(KeycloakUserDto user) {
        // The Keycloak username fills both of the first two factory arguments. First name, last
        // name and email are copied as returned.
        return UserFactory.getUser(user.username(), user.username(), user.firstName(), user.lastName(), user.email());
    }

    private Organisation getOrganisation(KeycloakGroupDto group, KeycloakGroupDto parentGroup) {
        // Only the group name is used, so organisations from different branches with the same name
        // are built from the same input.
        return OrganisationFactory.getOrganisation(group.getName());
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ModifyUserOrganisations">
    @Override
    public void addUser(String userId, String userPassword) throws IdentityManagerException {
        LOGGER.warn("addUser deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public void addUser(UserSession requestingUserSession, String userId, String userPassword)
            throws IdentityManagerException {
        LOGGER.warn("addUser deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public void addUser(UserSession requestingUserSession, HttpServletRequest request, String userId,
            String userPassword) throws IdentityManagerException {
        // Builds a User from the id alone through the factory and goes through the same creation
        // path as the User-based overload.
        addUser(requestingUserSession, request, UserFactory.getUser(userId), userPassword);
    }

    @Override
    public void addUser(User user, String userPassword) throws IdentityManagerException {
        // Unlike the other retired overloads, this one throws with an add-user error code and logs
        // no warning.
        throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
    }

    @Override
    public void addUser(UserSession requestingUserSession, User user, String userPassword)
            throws IdentityManagerException {
        LOGGER.warn("addUser deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public void addUser(UserSession requestingUserSession, HttpServletRequest request, User user, String userPassword)
            throws IdentityManagerException {
        try {
            // Creation takes the user name, names, email and the plain password. Log lines in this
            // method print the User, never the password.
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);

            KeycloakAdminApi.createUser(discoveryUrl, requestingUserSession, user.getUserName(), user.getFirstName(),
                    user.getLastName(), user.getEmail(), userPassword);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to create the user " + user, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to create the user " + user, ex);
            // Failures of writing operations use the API-error code, while the read methods above
            // use the configuration code.
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR,
                    "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER", ex);
        }
    }

    @Override
    public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
        // Assigning a user to an organisation is unsupported in every overload.
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void addOrganisation(UserSession requestingUserSession, String userId, String orgName)
            throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void addOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId,
            String orgName) throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void addRight(String userId, String rightName) throws IdentityManagerException {
        // Passing null session and request is fine, because the four-argument form uses neither of
        // them and only calls the fallback handler.
        addRight(null, null, userId, rightName);
    }

    @Override
    public void addRight(UserSession requestingUserSession, String userId, String rightName)
            throws IdentityManagerException {
        addRight(requestingUserSession, null, userId, rightName);
    }

    @Override
    public void addRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName)
            throws IdentityManagerException {
        // With a fallback handler, its failure is wrapped with the IM_EXCEPTION code. Without one,
        // the operation is unsupported.
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            try {
                unsupportedIdentityProviderOperationsFallbackHandler.addRight(userId, rightName);
            } catch (Exception e) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER", e);
            }
        } else {
            throw new IdentityManagerUnsupportedOperationException(
                    "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED");
        }
    }

    @Override
    public void addRole(String userId, String roleName) throws IdentityManagerException {
        // Role assignment to users is unsupported in all three overloads, as is role assignment to
        // organisations below.
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
    }

    @Override
    public void addRole(UserSession requestingUserSession, String userId, String roleName)
            throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
    }

    @Override
    public void addRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName)
            throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
    }

    @Override
    public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName)
            throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void addOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName,
            String roleName) throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void deleteUser(String userId) throws IdentityManagerException {
        LOGGER.warn("deleteUser deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public void deleteUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.warn("deleteUser deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public void deleteUser(UserSession requestingUserSession, HttpServletRequest request, String userId)
            throws IdentityManagerException {
        try {
            // Passes userId to the admin delete call unchanged. It is wrapped like the other
            // writes.
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);

            KeycloakAdminApi.deleteUser(discoveryUrl, requestingUserSession, userId);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to delete the user " + userId, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to delete the user " + userId, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR,
                    "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER", ex);
        }
    }

    @Override
    public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
        // Removing users from organisations and removing roles from users or organisations are
        // unsupported in every overload.
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName)
            throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void deleteOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId,
            String orgName) throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void deleteRole(String userId, String roleName) throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
    }

    @Override
    public void deleteRole(UserSession requestingUserSession, String userId, String roleName)
            throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
    }

    @Override
    public void deleteRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName)
            throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
    }

    @Override
    public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName)
            throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName,
            String roleName) throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {
        // Delegates with null session and request, as addRight does. The fallback handler needs
        // neither.
        deleteRight(null, null, userId, rightName);
    }

    @Override
    public void deleteRight(UserSession requestingUserSession, String userId, String rightName)
            throws IdentityManagerException {
        deleteRight(requestingUserSession, null, userId, rightName);
    }

    @Override
    public void deleteRight(UserSession requestingUserSession, HttpServletRequest request, String userId,
            String rightName) throws IdentityManagerException {
        // Mirrors addRight: the fallback handler's failures are wrapped with IM_EXCEPTION, and
        // without a handler the operation is unsupported.
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            try {
                unsupportedIdentityProviderOperationsFallbackHandler.deleteRight(userId, rightName);
            } catch (Exception e) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER", e);
            }
        } else {
            throw new IdentityManagerUnsupportedOperationException(
                    "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED");
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="SetUserOrganisations">
    @Override
    public void updateUser(User user) throws IdentityManagerException {
        // Updating without a session is unsupported, with its own error code.
        throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED");
    }

    @Override
    public void updateUser(UserSession requestingUserSession, User user) throws IdentityManagerException {
        LOGGER.warn("updateUser deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public void updateUser(UserSession requestingUserSession, HttpServletRequest request, User user)
            throws IdentityManagerException {
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);

            // Updates through the User's id, not its user name as addUser uses. Only first name,
            // last name and email are sent.
            KeycloakAdminApi.updateUser(discoveryUrl, requestingUserSession, user.getId(), user.getFirstName(),
                    user.getLastName(), user.getEmail());
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to update the user " + user.getId(), ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to update the user " + user.getId(), ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR,
                    "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER", ex);
        }
    }

    @Override
    public void updateUserPassword(String userName, String userPassword) throws IdentityManagerException {
        // The log line masks the password, and the call always throws.
        LOGGER.info("updateUserPassword userName={}, userPassword=...", userName);
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public void updateUserPassword(UserSession requestingUserSession, String userId, String userPassword)
            throws IdentityManagerException {
        LOGGER.warn("updateUserPassword deprecated");
        throw new IdentityManagerUnsupportedOperationException("no longer supported");
    }

    @Override
    public void updateUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId,
            String userPassword) throws IdentityManagerException {
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);

            // Sends the new password for userId through the admin API. Log messages name only the
            // user id.
            KeycloakAdminApi.updateUserPassword(discoveryUrl, requestingUserSession, userId, userPassword);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to update the user password for" + userId, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to update the user password for" + userId, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR,
                    "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD", ex);
        }
    }

    @Override
    public boolean checkUserPassword(String userName, String userPassword) throws IdentityManagerException {
        // Password checks are unsupported in all three overloads.
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED");
    }

    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, String userId, String userPassword)
            throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED");
    }

    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId,
            String userPassword) throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException(
                "CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED");
    }

    public UserSession impersonateUser(UserSession requestingUserSession, HttpServletRequest req, String userName)
            throws IdentityManagerException {
        LOGGER.info("impersonateUser requestingUserSession=..., req=..., userName={}", userName);
        Client client = null;
        try {
            // Tokens are refreshed first so the subject token sent to Keycloak is not already
            // expired.
            refreshTokensWithFocusOnExpiredAccessToken(requestingUserSession);
            // A session without an access token fails here. The failure comes out as the wrapped
            // impersonation error below.
            String currentUserAccessToken = requestingUserSession.getSensitiveCustomData().get(OIDC_ACCESS_TOKEN)
                    .toString();

            // The discovery URL comes straight from the request URL, not from
            // getDiscoveryUrlAndAddClientAccessTokenIfNecessary, so no client token is injected
            // here. The found user's Keycloak id is what the exchange needs.
            KeycloakUserDto user = KeycloakAdminApi
                    .getUserByUserName(providerMetadata.getOidcDiscoveryUrl(req.getRequestURL().toString()),
                            requestingUserSession, userName);
            if (user == null)
                throw new UserNotFoundException(userName);

            String keycloakUserId = user.id();

            // The same request URL selects the provider metadata whose token endpoint receives the
            // exchange.
            OIDCProviderMetadata oidcProviderMetadata = providerMetadata
                    .getOIDCProviderMetadataForRequestUrl(req.getRequestURL().toString());

            // A new client is built per call and closed in the finally block on every path.
            client = RestWebServiceClientFactory.newClient(false);
            WebTarget target = client.target(oidcProviderMetadata.getTokenEndpointURI());
            // Token-exchange grant: the client id and secret authenticate the call, the caller's
            // access token is the subject token, and requested_subject names the Keycloak user id
            // to act as.
            Form form = new Form().param("client_id", clientId)
                    .param("client_secret", clientSecret)
                    .param("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange")
                    .param("subject_token", currentUserAccessToken)
                    .param("scope", "openid")
                    .param("requested_subject", keycloakUserId);
            Future<Response> response = target.request("application/x-www-form-urlencoded")
                    .accept("application/json").buildPost(Entity.form(form)).submit(Response.class);
            // Waits at most 30 seconds for a response. A TimeoutException or ExecutionException is
            // wrapped by the generic catch below.
            Response r = response.get(30, TimeUnit.SECONDS);
            String respAsString = r.readEntity(String.class);
            // The body is parsed before the status check so that an error response can supply its
            // message.
            Map<String, Object> respMap = JsonUtil.jsonStringAsMap(respAsString);

            // For a non-2xx status, error_description is preferred over error as the message. That
            // message ends up in the "error" parameter of the wrapped exception.
            if (!Response.Status.Family.familyOf(r.getStatus()).equals(Response.Status.Family.SUCCESSFUL)) {
                if (respMap.containsKey("error_description")) {
                    throw new Exception((String) respMap.get("error_description"));
                } else {
                    throw new Exception((String) respMap.get("error"));
                }
            }

            // On success the JSON is parsed as an OIDC token response and cast, since a 2xx reply
            // is expected to carry tokens.
            OIDCTokenResponse oidcTokenResponse = (OIDCTokenResponse) OIDCTokenResponseParser
                    .parse(new JSONObject(respMap));

            // The new session is built from the exchanged tokens and the same provider metadata,
            // so it belongs to the impersonated user.
            return createUserSession(oidcTokenResponse, oidcProviderMetadata);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to impersonate user '{}'.", userName, ex);
            throw ex;

        } catch (Exception ex) {
            LOGGER.error("Failed to impersonate user '{}'.", userName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_IMPERSONATE_USER",
                    MapUtil.mapOf("user", userName, "error", ex.getMessage()), ex);
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="BPC Account Management">
    public void updateUserLanguage(UserSession requestingUserSession, HttpServletRequest request, String userId,
            String language) throws IdentityManagerException {
        // Stores the language as the single-valued "locale" attribute through the account API. It
        // uses the same discovery resolution, and so the same client-token injection, as the admin
        // methods.
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAccountApi.updateUserAttributes(discoveryUrl, requestingUserSession, userId,
                    MapUtil.mapOf("locale", ListUtil.listOf(language)));
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to update the user " + userId, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to update the user " + userId, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR,
                    "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER", ex);
        }
    }

    public String getUpdateProfileUrl(String requestUrl) throws IdentityProviderException {
        // Builds the authorization endpoint for the request URL and appends a kc_action. For
        // example, endpoint E and client id c give
        // E?client_id=c&response_type=code&scope=openid+profile&kc_action=UPDATE_PROFILE.
        return getAuthorizationEndpointURI(requestUrl) + "?client_id=" + clientId
                + "&response_type=code&scope=openid+profile&kc_action=UPDATE_PROFILE";
    }

    public String getUpdatePasswordUrl(String requestUrl) throws IdentityProviderException {
        // Same construction as the profile URL, with kc_action set to UPDATE_PASSWORD.
        return getAuthorizationEndpointURI(requestUrl) + "?client_id=" + clientId
                + "&response_type=code&scope=openid+profile&kc_action=UPDATE_PASSWORD";
    }

    public String getConfigureTotpUrl(String requestUrl) throws IdentityProviderException {
        // Same construction, with kc_action set to CONFIGURE_TOTP.
        return getAuthorizationEndpointURI(requestUrl) + "?client_id=" + clientId
                + "&response_type=code&scope=openid+profile&kc_action=CONFIGURE_TOTP";
    }
    //</editor-fold>

    private void initClientAccessToken() {
        try {
            // The scheduler must exist before the first fetch, because every fetch, failed or not,
            // schedules its follow-up on it.
            initClientAccessTokenRefreshScheduler();
            fetchAccessTokenForClient();
        } catch (IdentityProviderException e) {
            LOGGER.warn(
                    "Could not fetch access token for the client. Accessing Keycloak API with BPC-API-Key won't be possible.",
                    e);
            // Shutting down here also cancels the five-second retry that the failed fetch just
            // scheduled. After a failure at construction, no renewal ever runs.
            if (scheduler != null && !scheduler.isShutdown())
                scheduler.shutdownNow();
        }
    }

    private void initClientAccessTokenRefreshScheduler() {
        LOGGER.info("initClientAccessTokenRefreshScheduler");

        // During construction clientAccessToken is still null, so the scheduler is always created
        // at this point.
        if (clientAccessToken == null) { // Initialize only once
            // A daemon thread does not keep the JVM alive. The hashCode in the thread name tells
            // apart the threads of different provider instances.
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ClientAccessTokenRenewalThread-" + hashCode());
                t.setDaemon(true); // Background thread
                return t;
            });
        }
    }

    /**
     * Runs from the constructor and then from the scheduler thread. When scheduled it is used as a
     * Callable, so its result and any exception go into a Future that nothing reads.
     */
    private AccessToken fetchAccessTokenForClient() throws IdentityProviderException {
        LOGGER.info("fetchAccessTokenForClient");

        // Tries the discovery URIs in order, and the first successful client-credentials grant
        // wins. For example, with three URIs where the first fails and the second succeeds, the
        // token and the stored URL both come from the second.
        List<URI> discoveryUris = providerMetadata.getAllOidcDiscoveryURIs();
        for (int i = 0; i < discoveryUris.size(); i++) {
            URI discoveryUri = discoveryUris.get(i);
            try {
                clientAccessToken = _fetchAccessToken(new ClientCredentialsGrant(),
                        providerMetadata.getOIDCProviderMetadataForDiscoveryURI(discoveryUri)).getOIDCTokens()
                        .getAccessToken();
                // The URL is stored only together with a successful token, so the pair stays
                // consistent for getDiscoveryUrlAndAddClientAccessTokenIfNecessary.
                oidcDiscoveryUrlForClientAccessToken = discoveryUri.toString();
                break; // success, break loop.
            } catch (IdentityProviderException e) {
                // Failures on earlier URIs are ignored without logging. Only the last URI's
                // failure is logged, scheduled for retry and rethrown.
                if (i == discoveryUris.size() - 1) { // last discovery uri
                    if (discoveryUris.size() > 1)
                        LOGGER.error(
                                "fetchAccessTokenForClient: fetching of access token failed for all known discovery URIs. Throwing last exception.");
                    else
                        LOGGER.error("fetchAccessTokenForClient: fetching of access token failed.");
                    // The old token is dropped, so it is not injected once expired, and the fetch
                    // is tried again after the shortest refresh delay, so the chain goes on.
                    clientAccessToken = null;
                    scheduler.schedule(this::fetchAccessTokenForClient, 5, TimeUnit.SECONDS);
                    // At construction this reaches initClientAccessToken. On the scheduler thread
                    // it only ends the task, and the retry scheduled above keeps the chain going.
                    throw e;
                }
            }
        }

        long lifetimeInSeconds = clientAccessToken.getLifetime();
        // The lifetime describes how many seconds from the token issuance time the
        // Access Token expires.
        if (lifetimeInSeconds > 0) {
            // Worked example: a 300-second lifetime renews after 295 seconds. An 8-second lifetime
            // gives 3, which is raised to the 5-second minimum. A lifetime of 0 or less schedules
            // no renewal, so the token is kept until a later failure clears it.
            long tokenRefreshDelayInSeconds = lifetimeInSeconds - 5; // Add some buffer
            tokenRefreshDelayInSeconds = Math.max(5, tokenRefreshDelayInSeconds);
            LOGGER.info("Schedule client token refresh after {} seconds", tokenRefreshDelayInSeconds);
            // Each successful fetch schedules the next one, forming a chain; a failed one schedules
            // another try.
            scheduler.schedule(this::fetchAccessTokenForClient, tokenRefreshDelayInSeconds, TimeUnit.SECONDS);
        }

        return clientAccessToken;
    }

    /**
     * If we have injected the client accessToken, we must also use the
     * corresponding discovery URL
     */
    private String getDiscoveryUrlAndAddClientAccessTokenIfNecessary(UserSession userSession,
            HttpServletRequest request) throws IdentityProviderException {
        // Only API-key sessions get the client token, and only while one is held. Every other
        // session takes the request-URL path below.
        if (clientAccessToken != null && userSession instanceof APIKeySession) {
            // Holding either one of these roles is enough for injection.
            Set<String> neededRoles = Set.of("bpcadmin", "IDENTITY_MANAGER_ADMIN");
            if (userSession.hasAnyRole(neededRoles)) {
                LOGGER.info("Inject client access token to enable API-Key to access Keycloak API.");
                // Overwrites the access token stored in the session's sensitive data. The token
                // stays in that session object after this call.
                userSession.getSensitiveCustomData().put(OIDC_ACCESS_TOKEN, clientAccessToken);
                return oidcDiscoveryUrlForClientAccessToken;
            } else {
                LOGGER.info("Don't inject client access token to enable API-Key. Missing one of these roles: {}",
                        neededRoles);
                // fall-through
            }
        }
        // The usual path derives the discovery URL from the request URL, so a request is required
        // here.
        return providerMetadata.getOidcDiscoveryUrl(request.getRequestURL().toString());
    }

    /**
     * Collects roles from several Keycloak responses into one set. Duplicates collapse according
     * to Role's equality.
     */
    private static class KeycloakRolesCollector {
        private final Set<Role> roles = new HashSet<>();

        /**
         * A null response list is skipped, so one missing source still leaves the roles already
         * collected.
         */
        public void addFromKeycloakResponse(List<KeycloakRoleDto> keycloakRoles) {
            if (keycloakRoles != null) {
                for (KeycloakRoleDto keycloakRole : keycloakRoles) {
                    roles.add(createRole(keycloakRole));
                }
            }
        }

        private Role createRole(KeycloakRoleDto keycloakRole) {
            // Roles are built from the Keycloak role name only.
            return RolesFactory.getRole(keycloakRole.name());
        }

        public Set<Role> asSet() {
            // Returns the internal set itself, so later additions show up in a set already handed
            // out.
            return roles;
        }
    }

    private String getAuthorizationEndpointURI(String requestUrl) throws IdentityProviderException {
        // Selects the provider metadata that matches the request URL. This lets the account-action
        // links point at the same Keycloak endpoint the request came through.
        OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl);
        return oidcProviderMetadata.getAuthorizationEndpointURI().toString();
    }
}
