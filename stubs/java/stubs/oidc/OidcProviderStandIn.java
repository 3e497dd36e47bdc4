// Stand-in for an OpenID Connect provider serving one realm, laid out as Keycloak lays it out ({base}/realms/{realm}/...): the discovery document, the authorization endpoint (signs in the fixed test user without a login page and answers the redirect with a one-time code bound to the client, redirect URI, nonce and PKCE challenge, echoing the state), the token endpoint (authorization code with the PKCE check, refresh token, client credentials, on request refused or short-lived; RS256-signed ID and access tokens, or on request opaque access tokens with the realm roles in the ID token), userinfo, JWKS and end_session, on 127.0.0.1.
package stubs.oidc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The realm {@value #REALM} with the one confidential client {@value #CLIENT_ID}, which must use
 * PKCE and may only redirect below the prefix given at the start. Start it with port 0 to get a
 * free port; {@link #discoveryUri()} names the discovery document.
 */
public class OidcProviderStandIn implements AutoCloseable {

    public static final String REALM = "test";
    public static final String CLIENT_ID = "bpc";
    public static final String CLIENT_SECRET = "bpc-secret";

    static final int ACCESS_TOKEN_SECONDS = 300;
    static final int SESSION_SECONDS = 1800;
    private static final int CODE_SECONDS = 60;

    protected static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A user of the realm; roles of clients are kept by client id. Groups are kept by id; the
     * plain realm has no group objects, its group ids are the group names.
     */
    public static class User {
        public final String id = UUID.randomUUID().toString();
        public volatile String username;
        public volatile String firstName;
        public volatile String lastName;
        public volatile String email;
        public volatile String password;
        public final Set<String> realmRoles = ConcurrentHashMap.newKeySet();
        public final Map<String, Set<String>> clientRoles = new ConcurrentHashMap<>();
        public final Set<String> groups = ConcurrentHashMap.newKeySet();
        public final Map<String, List<String>> attributes = new ConcurrentHashMap<>();

        public User(String username, String firstName, String lastName, String email, String password) {
            this.username = username;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.password = password;
        }
    }

    private record Code(String clientId, String redirectUri, String challenge, String challengeMethod, String nonce,
                        String scope, String sessionId, long expiresAt) {
    }

    private record Session(String userId, String clientId, String scope, long expiresAt) {
    }

    private record Grant(String sessionId, String clientId) {
    }

    /** Users by id. */
    protected final Map<String, User> users = new ConcurrentHashMap<>();
    private final String signedInUsername;
    private final String redirectUriPrefix;
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    /** Opaque access tokens to the signed ones they stand for. */
    private final Map<String, String> opaqueAccessTokens = new ConcurrentHashMap<>();
    /** Set to hand out opaque access tokens; the ID token then carries the realm roles. */
    public volatile boolean opaque;
    /** The lifetime of client credentials tokens; set refuseClientCredentials to answer that grant with 503. */
    public volatile int clientTokenSeconds = ACCESS_TOKEN_SECONDS;
    public volatile boolean refuseClientCredentials;
    private final RSAKey key;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "oidc-provider-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    /** The realm with its fixed test user "jdoe" (realm role LOGGERS_ADMIN, group "sales"). */
    public OidcProviderStandIn(int port, String redirectUriPrefix) throws IOException {
        this(port, redirectUriPrefix, "jdoe", List.of(jdoe()));
    }

    protected OidcProviderStandIn(int port, String redirectUriPrefix, String signedInUsername, List<User> users) throws IOException {
        this.redirectUriPrefix = redirectUriPrefix;
        this.signedInUsername = signedInUsername;
        users.forEach(user -> this.users.put(user.id, user));
        try {
            key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
        } catch (JOSEException ex) {
            throw new IOException(ex);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (Exception ex) {
                respond(exchange, 500, Map.of("error", "server_error", "error_description", String.valueOf(ex)));
            }
        });
        server.start();
    }

    private static User jdoe() {
        User user = new User("jdoe", "John", "Doe", "jdoe@example.com", "jdoe");
        user.realmRoles.add("LOGGERS_ADMIN");
        user.groups.add("sales");
        return user;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String issuer() {
        return "http://127.0.0.1:" + port() + "/realms/" + REALM;
    }

    public String discoveryUri() {
        return issuer() + "/.well-known/openid-configuration";
    }

    /** The user of that name (ignoring case), or null. */
    public User user(String username) {
        return users.values().stream().filter(user -> user.username.equalsIgnoreCase(username)).findFirst().orElse(null);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- what subclasses add

    /** Answers the requests below no OIDC endpoint; 404 here. */
    protected void handleOther(HttpExchange exchange, String path) throws Exception {
        respond(exchange, 404, Map.of("error", "Not found"));
    }

    /** The group names the "groups" claim of the user lists. */
    protected List<String> groupNames(User user) {
        return List.copyOf(user.groups);
    }

    /** The realm roles the access token of the user carries. */
    protected Set<String> effectiveRealmRoles(User user) {
        return user.realmRoles;
    }

    /** The client roles the access token of the client's service account carries, by client id. */
    protected Map<String, Set<String>> serviceAccountClientRoles() {
        return Map.of();
    }

    // ---- the endpoints

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String oidc = "/realms/" + REALM + "/protocol/openid-connect/";
        if (path.equals("/realms/" + REALM + "/.well-known/openid-configuration")) {
            respond(exchange, 200, discovery());
        } else if (path.equals(oidc + "auth")) {
            authorize(exchange, query(exchange));
        } else if (path.equals(oidc + "token") && "POST".equals(exchange.getRequestMethod())) {
            token(exchange, form(exchange));
        } else if (path.equals(oidc + "userinfo")) {
            userinfo(exchange);
        } else if (path.equals(oidc + "certs")) {
            respond(exchange, 200, new JWKSet(key.toPublicJWK()).toJSONObject());
        } else if (path.equals(oidc + "logout")) {
            logout(exchange, query(exchange));
        } else {
            handleOther(exchange, path);
        }
    }

    private Map<String, Object> discovery() {
        String endpoints = issuer() + "/protocol/openid-connect/";
        // Lists only a subset of the metadata Keycloak publishes. For example, there is no
        // introspection, revocation or registration endpoint.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("issuer", issuer());
        metadata.put("authorization_endpoint", endpoints + "auth");
        metadata.put("token_endpoint", endpoints + "token");
        metadata.put("userinfo_endpoint", endpoints + "userinfo");
        metadata.put("jwks_uri", endpoints + "certs");
        metadata.put("end_session_endpoint", endpoints + "logout");
        metadata.put("response_types_supported", List.of("code"));
        metadata.put("subject_types_supported", List.of("public"));
        metadata.put("id_token_signing_alg_values_supported", List.of("RS256"));
        metadata.put("grant_types_supported", List.of("authorization_code", "refresh_token", "client_credentials"));
        metadata.put("code_challenge_methods_supported", List.of("plain", "S256"));
        metadata.put("token_endpoint_auth_methods_supported", List.of("client_secret_basic", "client_secret_post"));
        metadata.put("scopes_supported", List.of("openid", "profile", "email"));
        return metadata;
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws Exception {
        String redirectUri = params.get("redirect_uri");
        // A wrong client or redirect URI gets a JSON 400 here, while Keycloak answers the browser
        // with an HTML error page and does not redirect.
        if (!CLIENT_ID.equals(params.get("client_id"))) {
            respond(exchange, 400, Map.of("error", "invalid_request", "error_description", "Client not found."));
            return;
        }
        if (redirectUri == null || !redirectUri.startsWith(redirectUriPrefix)) {
            respond(exchange, 400, Map.of("error", "invalid_request", "error_description", "Invalid parameter: redirect_uri"));
            return;
        }
        Map<String, String> answer = new LinkedHashMap<>();
        String method = params.getOrDefault("code_challenge_method", "plain");
        if (!"code".equals(params.get("response_type"))) {
            answer.put("error", "unsupported_response_type");
        } else if (params.get("code_challenge") == null) {
            answer.put("error", "invalid_request");
            answer.put("error_description", "Missing parameter: code_challenge");
        } else if (!method.equals("plain") && !method.equals("S256")) {
            answer.put("error", "invalid_request");
            answer.put("error_description", "Invalid parameter: code_challenge_method");
        } else {
            // the fixed test user is signed in
            String sessionId = UUID.randomUUID().toString();
            // The scope is kept exactly as requested and echoed into the tokens and the token
            // response, while Keycloak adds the client's default scopes, so a request for openid
            // alone comes back with profile and email as well.
            String scope = params.getOrDefault("scope", "openid");
            // Each authorization makes a fresh session without any cookie, so no sign-in is ever
            // reused. The session ends a fixed SESSION_SECONDS after sign-in and a refresh does
            // not extend it, unlike Keycloak's idle timeout, which each refresh resets.
            sessions.put(sessionId, new Session(user(signedInUsername).id, CLIENT_ID, scope, now() + SESSION_SECONDS));
            String code = UUID.randomUUID().toString();
            codes.put(code, new Code(CLIENT_ID, redirectUri, params.get("code_challenge"), method, params.get("nonce"), scope,
                    sessionId, now() + CODE_SECONDS));
            answer.put("code", code);
            answer.put("session_state", sessionId);
        }
        if (params.get("state") != null) {
            answer.put("state", params.get("state"));
        }
        redirect(exchange, redirectUri, answer);
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws Exception {
        String clientId = authenticatedClient(exchange, form);
        if (clientId == null) {
            respond(exchange, 401, Map.of("error", "invalid_client", "error_description", "Invalid client credentials"));
            return;
        }
        switch (String.valueOf(form.get("grant_type"))) {
            case "authorization_code" -> {
                Code code = form.get("code") == null ? null : codes.remove(form.get("code"));
                if (code == null || code.expiresAt() < now() || !code.clientId().equals(clientId)) {
                    invalidGrant(exchange, "Code not valid");
                } else if (!code.redirectUri().equals(form.get("redirect_uri"))) {
                    invalidGrant(exchange, "Incorrect redirect_uri");
                } else if (form.get("code_verifier") == null) {
                    invalidGrant(exchange, "PKCE code verifier not specified");
                } else if (!code.challenge().equals(challenge(form.get("code_verifier"), code.challengeMethod()))) {
                    invalidGrant(exchange, "PKCE verification failed");
                } else if (!sessions.containsKey(code.sessionId())) {
                    invalidGrant(exchange, "Session not active");
                } else {
                    respond(exchange, 200, tokens(code.sessionId(), code.nonce()));
                }
            }
            case "refresh_token" -> {
                // Each refresh token works only once, because it is removed from the map here.
                // Keycloak by default leaves a used refresh token valid until the session ends.
                Grant grant = form.get("refresh_token") == null ? null : refreshTokens.remove(form.get("refresh_token"));
                Session session = grant == null ? null : sessions.get(grant.sessionId());
                if (session == null || session.expiresAt() < now() || !grant.clientId().equals(clientId)) {
                    invalidGrant(exchange, "Invalid refresh token");
                } else {
                    respond(exchange, 200, tokens(grant.sessionId(), null));
                }
            }
            case "client_credentials" -> {
                // Keycloak allows this grant only for clients with service accounts enabled. Here
                // the one client may always use it, unless refuseClientCredentials is set.
                if (refuseClientCredentials) {
                    respond(exchange, 503, Map.of("error", "temporarily_unavailable"));
                } else {
                    respond(exchange, 200, serviceAccountTokens(clientId));
                }
            }
            default -> respond(exchange, 400, Map.of("error", "unsupported_grant_type"));
        }
    }

    private void userinfo(HttpExchange exchange) throws Exception {
        JWTClaimsSet claims = bearerToken(exchange);
        User user = claims == null ? null : users.get(claims.getSubject());
        if (user == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\", error_description=\"Token verification failed\"");
            respond(exchange, 401, Map.of("error", "invalid_token"));
            return;
        }
        Map<String, Object> userInfo = new LinkedHashMap<>();
        userInfo.put("sub", user.id);
        userInfo.put("preferred_username", user.username);
        userInfo.put("given_name", user.firstName);
        userInfo.put("family_name", user.lastName);
        userInfo.put("name", user.firstName + " " + user.lastName);
        userInfo.put("email", user.email);
        userInfo.put("groups", groupNames(user));
        respond(exchange, 200, userInfo);
    }

    private void logout(HttpExchange exchange, Map<String, String> params) throws Exception {
        JWTClaimsSet idToken = params.get("id_token_hint") == null ? null : verify(params.get("id_token_hint"), false);
        // A missing hint gives 400 here, while Keycloak then shows a logout confirmation page
        // instead.
        if (idToken == null) {
            respond(exchange, 400, Map.of("error", "invalid_request", "error_description", "Missing or invalid parameter: id_token_hint"));
            return;
        }
        String sessionId = idToken.getStringClaim("sid");
        if (sessionId != null) {
            sessions.remove(sessionId);
            refreshTokens.values().removeIf(grant -> grant.sessionId().equals(sessionId));
        }
        String postLogoutRedirectUri = params.get("post_logout_redirect_uri");
        if (postLogoutRedirectUri == null) {
            // Keycloak shows an HTML page here, not a JSON message.
            respond(exchange, 200, Map.of("message", "You are logged out"));
        } else if (!postLogoutRedirectUri.startsWith(redirectUriPrefix)) {
            respond(exchange, 400, Map.of("error", "invalid_request", "error_description", "Invalid redirect uri"));
        } else {
            Map<String, String> answer = new LinkedHashMap<>();
            if (params.get("state") != null) {
                answer.put("state", params.get("state"));
            }
            redirect(exchange, postLogoutRedirectUri, answer);
        }
    }

    // ---- tokens

    private Map<String, Object> tokens(String sessionId, String nonce) throws JOSEException {
        Session session = sessions.get(sessionId);
        User user = users.get(session.userId());
        Date now = new Date();

        Map<String, Object> clientRoles = new LinkedHashMap<>();
        user.clientRoles.forEach((client, roles) -> clientRoles.put(client, Map.of("roles", List.copyOf(roles))));
        JWTClaimsSet.Builder access = profile(new JWTClaimsSet.Builder(), user, now, ACCESS_TOKEN_SECONDS)
                .audience("account")
                .claim("typ", "Bearer")
                .claim("azp", session.clientId())
                .claim("sid", sessionId)
                .claim("session_state", sessionId)
                .claim("scope", session.scope())
                .claim("realm_access", Map.of("roles", List.copyOf(effectiveRealmRoles(user))))
                .claim("resource_access", clientRoles)
                .claim("groups", groupNames(user));
        JWTClaimsSet.Builder id = profile(new JWTClaimsSet.Builder(), user, now, ACCESS_TOKEN_SECONDS)
                .audience(session.clientId())
                .claim("typ", "ID")
                .claim("azp", session.clientId())
                .claim("sid", sessionId);
        if (nonce != null) {
            id.claim("nonce", nonce);
        }
        String accessToken = sign(access.build());
        // Keycloak itself always issues JWT access tokens, so this opaque mode has no counterpart
        // there.
        if (opaque) {
            id.claim("realm_access", Map.of("roles", List.copyOf(effectiveRealmRoles(user))));
            String opaqueToken = UUID.randomUUID().toString();
            opaqueAccessTokens.put(opaqueToken, accessToken);
            accessToken = opaqueToken;
        }
        // Refresh tokens are random UUIDs looked up in a map, while Keycloak hands out signed
        // JWTs.
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, new Grant(sessionId, session.clientId()));

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("access_token", accessToken);
        response.put("expires_in", ACCESS_TOKEN_SECONDS);
        response.put("refresh_expires_in", Math.max(0, session.expiresAt() - now()));
        response.put("refresh_token", refreshToken);
        response.put("token_type", "Bearer");
        response.put("id_token", sign(id.build()));
        response.put("not-before-policy", 0);
        response.put("session_state", sessionId);
        response.put("scope", session.scope());
        return response;
    }

    private Map<String, Object> serviceAccountTokens(String clientId) throws JOSEException {
        Date now = new Date();
        Map<String, Object> clientRoles = new LinkedHashMap<>();
        serviceAccountClientRoles().forEach((client, roles) -> clientRoles.put(client, Map.of("roles", List.copyOf(roles))));
        String subject = "service-account-" + clientId;
        JWTClaimsSet.Builder access = new JWTClaimsSet.Builder().issuer(issuer()).subject(subject).issueTime(now)
                .expirationTime(new Date(now.getTime() + clientTokenSeconds * 1000L)).jwtID(UUID.randomUUID().toString())
                .audience("account").claim("typ", "Bearer").claim("azp", clientId).claim("preferred_username", subject)
                .claim("resource_access", clientRoles);
        JWTClaimsSet id = new JWTClaimsSet.Builder().issuer(issuer()).subject(subject).issueTime(now)
                .expirationTime(new Date(now.getTime() + ACCESS_TOKEN_SECONDS * 1000L)).audience(clientId)
                .claim("typ", "ID").claim("azp", clientId).build();
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("access_token", sign(access.build()));
        response.put("expires_in", clientTokenSeconds);
        response.put("token_type", "Bearer");
        response.put("id_token", sign(id));
        response.put("scope", "openid");
        return response;
    }

    private JWTClaimsSet.Builder profile(JWTClaimsSet.Builder builder, User user, Date now, int seconds) {
        return builder.issuer(issuer()).subject(user.id).issueTime(now).expirationTime(new Date(now.getTime() + seconds * 1000L))
                .jwtID(UUID.randomUUID().toString())
                .claim("preferred_username", user.username)
                .claim("given_name", user.firstName)
                .claim("family_name", user.lastName)
                .claim("email", user.email);
    }

    private String sign(JWTClaimsSet claims) throws JOSEException {
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    /**
     * The claims of a token this provider signed, for its issuer, not expired (unless only the
     * signature counts, as for an ID token hint) and of a session still active; else null.
     */
    private JWTClaimsSet verify(String token, boolean active) {
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            if (!jwt.verify(new RSASSAVerifier(key.toRSAPublicKey()))) return null;
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            if (!issuer().equals(claims.getIssuer())) return null;
            if (active) {
                if (claims.getExpirationTime() == null || claims.getExpirationTime().before(new Date())) return null;
                String sessionId = claims.getStringClaim("sid");
                if (sessionId != null && !sessions.containsKey(sessionId)) return null;
            }
            return claims;
        } catch (Exception ex) {
            return null;
        }
    }

    /** The claims of the request's valid bearer access token, or null. */
    protected JWTClaimsSet bearerToken(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String token = authorization.substring(7).trim();
        JWTClaimsSet claims = verify(opaqueAccessTokens.getOrDefault(token, token), true);
        return claims != null && "Bearer".equals(claims.getClaim("typ")) ? claims : null;
    }

    private String authenticatedClient(HttpExchange exchange, Map<String, String> form) {
        String id = form.get("client_id");
        String secret = form.get("client_secret");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            id = URLDecoder.decode(credentials[0], StandardCharsets.UTF_8);
            secret = credentials.length > 1 ? URLDecoder.decode(credentials[1], StandardCharsets.UTF_8) : null;
        }
        return CLIENT_ID.equals(id) && CLIENT_SECRET.equals(secret) ? id : null;
    }

    private static String challenge(String verifier, String method) throws NoSuchAlgorithmException {
        if ("plain".equals(method)) return verifier;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- HTTP

    private void invalidGrant(HttpExchange exchange, String description) throws IOException {
        respond(exchange, 400, Map.of("error", "invalid_grant", "error_description", description));
    }

    protected static void respond(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        if (body != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static void redirect(HttpExchange exchange, String uri, Map<String, String> params) throws IOException {
        StringBuilder location = new StringBuilder(uri);
        for (Map.Entry<String, String> param : params.entrySet()) {
            location.append(location.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
    }

    protected static Map<String, String> query(HttpExchange exchange) {
        return decode(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return decode(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    protected static <T> T body(HttpExchange exchange, Class<T> type) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JSON.readValue(in, type);
        }
    }
}
