/*
 * Sends Keycloak admin requests on behalf of a user session, deriving the admin base URL from the
 * realm's discovery URL. Public methods name users by username and clients by clientId, so most of
 * them first resolve those names to Keycloak's internal ids through extra GET calls, then send the
 * real request. Every request goes through call, which reads the session's bearer token, opens a
 * fresh JAX-RS client, waits at most TIMEOUT_SECONDS and throws KeycloakException on any non-2xx
 * status. JSON array responses become mutable DTO lists through asList.
 */
package de.solnotor.bpc.core.auth.keycloak;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.auth.UserNotFoundException;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakGroupDto;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakRoleDto;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakUserDto;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calls of the Keycloak admin REST API ({host}/admin/realms/{realm}/...) made with the access
 * token of the session ("oidc.accessToken" in its sensitive custom data). The realm is taken
 * from the OIDC discovery URL ({host}/realms/{realm}/.well-known/openid-configuration). Users
 * are named by their username; their Keycloak id is looked up where a call needs it.
 */
public final class KeycloakAdminApi {

    private static final Logger LOGGER = LogManager.getLogger(KeycloakAdminApi.class);

    /**
     * Stripped from the discovery URL to get the realm URL.
     */
    private static final String WELL_KNOWN_SUFFIX = "/.well-known/openid-configuration";
    /**
     * Marks where "/admin" is inserted into the realm URL.
     */
    private static final String REALMS_SEGMENT = "/realms/";
    /**
     * Limit on the wait for each single HTTP response, not for a whole method that makes several
     * calls.
     */
    private static final long TIMEOUT_SECONDS = 30;

    private KeycloakAdminApi() {
    }

    /**
     * @return the user with exactly this username (ignoring case, as Keycloak does), or null
     */
    public static KeycloakUserDto getUserByUserName(String discoveryUrl, UserSession userSession, String userName)
            throws KeycloakException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        // Even with exact=true the results are checked again below, and the first user whose name
        // matches ignoring case is returned.
        String json = call(getAdminUrl(discoveryUrl), userSession, HttpMethod.GET, "users",
                MapUtil.mapOf("username", userName, "exact", "true"), null);
        // An empty or blank response gives an empty list, so the method returns null.
        for (KeycloakUserDto user : asList(json, KeycloakUserDto[].class)) {
            if (user.username() != null && user.username().equalsIgnoreCase(userName)) return user;
        }
        return null;
    }

    /**
     * All users with one call.
     */
    public static List<KeycloakUserDto> getUsers(String discoveryUrl, UserSession userSession)
            throws KeycloakException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        // -1 lifts Keycloak's default limit of 100 results
        return getUsers(discoveryUrl, userSession, 0, -1);
    }

    /**
     * @param first index of the first user to return
     * @param max   number of users to return at most
     */
    public static List<KeycloakUserDto> getUsers(String discoveryUrl, UserSession userSession, int first, int max)
            throws KeycloakException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        // Both values go out unchanged as query parameters, so the paging rules are Keycloak's.
        String json = call(getAdminUrl(discoveryUrl), userSession, HttpMethod.GET, "users",
                MapUtil.mapOf("first", first, "max", max), null);
        return asList(json, KeycloakUserDto[].class);
    }

    public static List<KeycloakGroupDto> getGroups(String discoveryUrl, UserSession userSession)
            throws KeycloakException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        return asList(call(getAdminUrl(discoveryUrl), userSession, HttpMethod.GET, "groups", null, null), KeycloakGroupDto[].class);
    }

    public static List<KeycloakRoleDto> getRealmRoles(String discoveryUrl, UserSession userSession)
            throws KeycloakException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        return asList(call(getAdminUrl(discoveryUrl), userSession, HttpMethod.GET, "roles", null, null), KeycloakRoleDto[].class);
    }

    /**
     * @param clientId the client id (not Keycloak's internal id) of the client
     */
    public static List<KeycloakRoleDto> getClientRoles(String discoveryUrl, UserSession userSession, String clientId)
            throws KeycloakException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        String adminUrl = getAdminUrl(discoveryUrl);
        // Costs one extra GET on "clients"; a missing client throws KeycloakException before the
        // roles are requested.
        String clientUuid = getClientUuid(adminUrl, userSession, clientId);
        return asList(call(adminUrl, userSession, HttpMethod.GET, "clients/" + clientUuid + "/roles", null, null), KeycloakRoleDto[].class);
    }

    public static List<KeycloakGroupDto> getUserGroups(String discoveryUrl, UserSession userSession, String userName)
            throws IdentityManagerException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        String adminUrl = getAdminUrl(discoveryUrl);
        // Takes the discovery URL, not the admin URL, because getUserByUserName derives the admin
        // URL itself; an unknown user throws UserNotFoundException.
        String userUuid = getUserUuid(discoveryUrl, userSession, userName);
        return asList(call(adminUrl, userSession, HttpMethod.GET, "users/" + userUuid + "/groups", null, null), KeycloakGroupDto[].class);
    }

    /**
     * The effective realm roles of the user, including composite and group roles.
     */
    public static List<KeycloakRoleDto> getUserRealmRoles(String discoveryUrl, UserSession userSession, String userName)
            throws IdentityManagerException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        String adminUrl = getAdminUrl(discoveryUrl);
        String userUuid = getUserUuid(discoveryUrl, userSession, userName);
        return asList(call(adminUrl, userSession, HttpMethod.GET, "users/" + userUuid + "/role-mappings/realm/composite", null, null),
                KeycloakRoleDto[].class);
    }

    /**
     * The effective roles of the user in the client, including composite and group roles.
     */
    public static List<KeycloakRoleDto> getUserClientRoles(String discoveryUrl, UserSession userSession, String userName, String clientId)
            throws IdentityManagerException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        String adminUrl = getAdminUrl(discoveryUrl);
        String userUuid = getUserUuid(discoveryUrl, userSession, userName);
        // Needs two lookups first, so this method makes three HTTP calls in all.
        String clientUuid = getClientUuid(adminUrl, userSession, clientId);
        return asList(call(adminUrl, userSession, HttpMethod.GET, "users/" + userUuid + "/role-mappings/clients/" + clientUuid + "/composite", null, null),
                KeycloakRoleDto[].class);
    }

    /**
     * Creates an enabled user with a password that is not temporary.
     */
    public static void createUser(String discoveryUrl, UserSession userSession, String userName, String firstName,
                                  String lastName, String email, String password)
            throws KeycloakException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        // A plain map is sent so that only these fields appear in the JSON body.
        Map<String, Object> user = new HashMap<>();
        user.put("username", userName);
        user.put("firstName", firstName);
        user.put("lastName", lastName);
        user.put("email", email);
        user.put("enabled", true);
        // Without a password the body has no credentials entry, and the user is created without
        // one.
        if (password != null) user.put("credentials", ListUtil.listOf(passwordCredential(password)));
        // The response body is not used; only a non-2xx status is reported as an error.
        call(getAdminUrl(discoveryUrl), userSession, HttpMethod.POST, "users", null, user);
    }

    public static void deleteUser(String discoveryUrl, UserSession userSession, String userName)
            throws IdentityManagerException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        String userUuid = getUserUuid(discoveryUrl, userSession, userName);
        call(getAdminUrl(discoveryUrl), userSession, HttpMethod.DELETE, "users/" + userUuid, null, null);
    }

    public static void updateUser(String discoveryUrl, UserSession userSession, String userName, String firstName,
                                  String lastName, String email)
            throws IdentityManagerException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        String userUuid = getUserUuid(discoveryUrl, userSession, userName);
        // The username is not part of this body, so only the three name and email fields are sent
        // to Keycloak.
        Map<String, Object> user = new HashMap<>();
        user.put("firstName", firstName);
        user.put("lastName", lastName);
        user.put("email", email);
        call(getAdminUrl(discoveryUrl), userSession, HttpMethod.PUT, "users/" + userUuid, null, user);
    }

    /**
     * Sets a password that is not temporary.
     */
    public static void updateUserPassword(String discoveryUrl, UserSession userSession, String userName, String password)
            throws IdentityManagerException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        String userUuid = getUserUuid(discoveryUrl, userSession, userName);
        // The body is a single credential map rather than a list, unlike the credentials entry in
        // createUser.
        call(getAdminUrl(discoveryUrl), userSession, HttpMethod.PUT, "users/" + userUuid + "/reset-password", null, passwordCredential(password));
    }

    /**
     * Builds the credential JSON used by createUser and updateUserPassword; "temporary" false
     * means Keycloak does not make the user change it at the next login.
     */
    private static Map<String, Object> passwordCredential(String password) {
        Map<String, Object> credential = new HashMap<>();
        credential.put("type", "password");
        credential.put("value", password);
        credential.put("temporary", false);
        return credential;
    }

    private static String getUserUuid(String discoveryUrl, UserSession userSession, String userName)
            throws IdentityManagerException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        KeycloakUserDto user = getUserByUserName(discoveryUrl, userSession, userName);
        if (user == null) throw new UserNotFoundException(userName);
        return user.id();
    }

    private static String getClientUuid(String adminUrl, UserSession userSession, String clientId)
            throws KeycloakException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        // The clientId query may return several clients, so the loop picks the one whose clientId
        // matches exactly, case included, and returns its internal "id".
        String json = call(adminUrl, userSession, HttpMethod.GET, "clients", MapUtil.mapOf("clientId", clientId), null);
        for (Map<?, ?> client : asList(json, Map[].class)) {
            if (clientId.equals(client.get("clientId"))) return (String) client.get("id");
        }
        throw new KeycloakException("Keycloak client '${clientId}' not found.", MapUtil.mapOf("clientId", clientId));
    }

    /**
     * The realm URL ({host}/realms/{realm}) of the discovery URL.
     */
    static String getRealmUrl(String discoveryUrl) {
        // For example {host}/realms/demo/.well-known/openid-configuration becomes
        // {host}/realms/demo; a URL without the suffix is kept and only loses its trailing
        // slashes.
        String realmUrl = discoveryUrl.endsWith(WELL_KNOWN_SUFFIX)
                ? discoveryUrl.substring(0, discoveryUrl.length() - WELL_KNOWN_SUFFIX.length())
                : discoveryUrl;
        while (realmUrl.endsWith("/")) realmUrl = realmUrl.substring(0, realmUrl.length() - 1);
        return realmUrl;
    }

    private static String getAdminUrl(String discoveryUrl) {
        String realmUrl = getRealmUrl(discoveryUrl);
        // lastIndexOf picks the last "/realms/", so {host}/auth/realms/demo becomes
        // {host}/auth/admin/realms/demo.
        int index = realmUrl.lastIndexOf(REALMS_SEGMENT);
        // An unchecked exception, so it passes through the throws clauses of the public methods.
        if (index < 0) throw new IllegalArgumentException("Not a Keycloak realm discovery URL: " + discoveryUrl);
        return realmUrl.substring(0, index) + "/admin" + realmUrl.substring(index);
    }

    /**
     * Calls the URL below baseUrl with the access token of the session.
     *
     * @param queryParams may be null
     * @param body        sent as JSON; may be null
     * @return the response body
     * @throws KeycloakException on a response status other than 2xx
     */
    static String call(String baseUrl, UserSession userSession, String method, String path, Map<String, Object> queryParams, Object body)
            throws KeycloakException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        // Logs the method and the URL only; the authorization header is not logged.
        LOGGER.debug("call {} {}/{}", method, baseUrl, path);
        // The token is read before a client is opened, so a session without a token fails without
        // any network activity.
        String authorizationHeader = getAuthorizationHeader(userSession);
        // Each call gets its own client, which the finally block closes even on an error status or
        // a timeout.
        Client client = RestWebServiceClientFactory.newClient(false);
        try {
            // writes the request bodies; response bodies are read as plain strings
            client.register(JacksonJsonProvider.class);
            // An empty path, as the account calls pass, leaves the base URL unchanged.
            WebTarget target = client.target(baseUrl).path(path);
            if (queryParams != null) {
                for (Map.Entry<String, Object> queryParam : queryParams.entrySet()) {
                    // WebTarget.queryParam returns a new target, so the variable must be
                    // reassigned.
                    target = target.queryParam(queryParam.getKey(), queryParam.getValue());
                }
            }
            Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE)
                    .header(HttpHeaders.AUTHORIZATION, authorizationHeader);
            // Without a body the request carries no entity, as GET and DELETE calls need.
            Invocation invocation = body == null
                    ? request.build(method)
                    : request.build(method, Entity.entity(body, MediaType.APPLICATION_JSON_TYPE));
            // Waiting on the submitted future gives a TimeoutException after 30 seconds, and
            // transport failures arrive wrapped in an ExecutionException.
            Response response = invocation.submit(Response.class).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // The body is read before the status check so the error message can include it; a
            // response without an entity gives an empty string.
            String responseBody = response.hasEntity() ? response.readEntity(String.class) : "";
            // Anything outside 2xx, redirects included, is an error.
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new KeycloakException("Keycloak API call '${method} ${path}' failed with HTTP status ${status}: ${response}",
                        MapUtil.mapOf("method", method, "path", path, "status", response.getStatus(), "response", responseBody));
            }
            return responseBody;
        } finally {
            client.close();
        }
    }

    private static String getAuthorizationHeader(UserSession userSession) throws KeycloakException {
        Object accessToken;
        Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
        // The session's map may be used by other threads, so the read happens while holding the
        // map's lock.
        synchronized (sensitiveCustomData) {
            accessToken = sensitiveCustomData.get(OidcIdentityProvider.OIDC_ACCESS_TOKEN);
        }
        // instanceof also covers a missing entry, which is null.
        if (!(accessToken instanceof AccessToken)) {
            throw new KeycloakException("The session of '${user}' holds no access token for the Keycloak API.",
                    MapUtil.mapOf("user", userSession.getLoginName()));
        }
        // Gives the token type and value as the complete header value, for a bearer token "Bearer
        // " followed by the token.
        return ((AccessToken) accessToken).toAuthorizationHeader();
    }

    private static <T> List<T> asList(String json, Class<T[]> arrayType) throws IOException {
        // An empty or blank body yields an empty list instead of a parse error.
        if (json == null || json.isBlank()) return new ArrayList<>();
        // Arrays.asList returns a fixed-size view, so the copy into an ArrayList lets callers add
        // or remove entries.
        return new ArrayList<>(Arrays.asList(JsonUtil.convertJsonStringToPojo(json, arrayType)));
    }
}
