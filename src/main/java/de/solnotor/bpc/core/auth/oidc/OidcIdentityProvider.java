/*
 * Implements OpenID Connect login with the authorization code flow and turns the provider's tokens
 * and user info into UserSession objects. A login starts in createAuthenticationRequestContext,
 * which builds the provider's authorization URI and an encrypted auth_state cookie holding the
 * state, an expiry time and an optional PKCE verifier. The provider's redirect comes back through
 * requestUserSession and checkAuthenticationResponse, which check that cookie, trade the code for
 * tokens, fetch user info and build the session. Roles, organisations and rights come from
 * configurable claims in the user info and in the ID and access token claim sets, merged with
 * entries from an optional fallback handler. Tokens, provider metadata and claims are kept in the
 * session's sensitive custom data, and checkSession later refreshes the tokens while holding a
 * lock on that map. A background thread replaces the cookie encryption key every hour until
 * destroy shuts it down.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.SerializeException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.LogoutRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.UserInfoErrorResponse;
import com.nimbusds.openid.connect.sdk.UserInfoRequest;
import com.nimbusds.openid.connect.sdk.UserInfoResponse;
import com.nimbusds.openid.connect.sdk.UserInfoSuccessResponse;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserFlowLoginContext;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserSessionRequest;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;
import de.solnotor.bpc.util.UUIDGenerator;
import de.solnotor.bpc.util.UriQueryUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriBuilder;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;

/**
 * NOTE: OIDC (OpenID Connect) extends OAuth2.0.
 * This provider uses the authorization code flow.
 */
public class OidcIdentityProvider implements UserFlowIdentityProvider, IdentityProviderWithUnsupportedOperationsFallbackHandler {

    private final static Logger LOGGER = LogManager.getLogger(OidcIdentityProvider.class);

    public final static String CONFIG_KEY = "oidc";

    /**
     * Custom-data key under which keepUserInfoAsJWTInUserSession stores the serialized user info
     * JWT, either as the provider sent it or wrapped as an unsigned PlainJWT.
     */
    public static final String USER_INFO_JWT_KEY = "oidcUserInfoJWT";
    public static final String USER_ID_JWT_KEY = "oidcUserIdJWT";

    /**
     * Keys into a session's sensitive custom data. keepTokenResponseInUserSession writes the token
     * entries, createUserSession writes the metadata, user info and claim sets, and the refresh
     * methods read them back. OIDC_PROVIDER_METADATA also marks a session as one this provider
     * owns, as isOwner checks.
     */
    public final static String OIDC_ACCESS_TOKEN = "oidc.accessToken";
    public final static String OIDC_TOKENS_REQUESTED_TIMESTAMP = "oidc.tokensRequestedTimestamp";
    public final static String OIDC_ID_TOKEN = "oidc.idToken";
    public final static String OIDC_ACCESS_TOKEN_EXPIRES_IN_SEC = "oidc.accessTokenExpiresInSec";
    public final static String OIDC_REFRESH_TOKEN = "oidc.refreshToken";
    public final static String OIDC_REFRESH_TOKEN_EXPIRES_IN_SEC = "oidc.refreshTokenExpiresInSec";
    public final static String CUSTOM_DATA_OIDC_USER_INFO = "oidc.userInfo";
    public final static String CUSTOM_DATA_OIDC_CLAIMS_SETS = "oidc.claimsSets";
    public final static String OIDC_PROVIDER_METADATA = "oidc.providerMetadata";

    /**
     * Sets how long an authorization request recorded in the auth_state cookie stays valid. It is
     * also the base buffer that the refresh methods hand to willTokenExpireSoon.
     */
    private final static int AUTHORIZATION_REQUEST_LIFETIME_MINUTES = 15;
    /**
     * Interval between replacements of the key that encrypts auth_state cookies; the first
     * replacement also waits this long after construction.
     */
    private final static int AUTH_STATE_CRYPTO_KEY_ROTATION_PERIOD_MINUTES = 60;

    /**
     * Shared by three users: cookie encryption in createAuthRequestCookie, decryption in
     * verifyAuthStateAndGetAuthData, and the key rotation task, which runs on its own executor
     * thread.
     */
    private final AuthStateCrypto authStateCrypto;

    /**
     * Runs only the key rotation task; it is created in the constructor and set to null by
     * destroy.
     */
    private ScheduledExecutorService executorService;

    protected BundleContext bundleContext;
    /**
     * Read only in getBpcClientPath, to look up the core module's client path setting for the
     * cookie path.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;

    /**
     * Both redirect URIs are resolved against the current request URL through getURIforRequestUrl
     * rather than used as fixed URIs.
     */
    private final OidcUri postAuthenticationRedirectUri;
    private final OidcUri postLogoutRedirectUri;

    /**
     * Resolves the provider's discovery metadata for a request URL. The resolved
     * OIDCProviderMetadata is stored in each session, so later refreshes use the same endpoints
     * without a request URL.
     */
    protected final OidcProviderMetadata providerMetadata;

    /**
     * Client id and secret are sent as HTTP Basic client authentication on every token request.
     */
    private final ClientID clientID;
    private final Secret clientSecret;

    /**
     * Whitespace-separated scope string, parsed with Scope.parse for each authorization request.
     */
    private final String scope;

    /**
     * Comma-separated claim names, each of which may be a dotted path into nested claims; see
     * extractFromClaim. checkOidcConfiguration requires only the roles claim name, so the
     * organisation and rights names may be missing.
     */
    private final String claimNameRoles;

    private final String claimNameOrganisations;

    private final String claimNameRights;

    /**
     * S256 or plain turns on PKCE with that challenge method. "none" or any other value sends no
     * code challenge.
     */
    private final String pkceMethod;

    /**
     * Session length in minutes; getSessionExpirationDateFromIdpBackendConnectionSetting adds it
     * to the current time when a session is built.
     */
    private final int sessionExpirationMinutes;

    /**
     * When set, the roles, organisations and rights it reports for the user name are added to the
     * claim-derived ones in the extract methods.
     */
    protected UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler;

    /**
     * Throws on the first required setting that is null or empty, checked in this order: discovery
     * URI, post-authentication redirect, post-logout redirect, client id, secret, scope, roles
     * claim name, PKCE method. The organisation and rights claim names are not checked.
     */
    public static void checkOidcConfiguration(IdentityProviderConfiguration configuration) throws IllegalArgumentException {
        //@formatter:off
        if (configuration.getOidcMetadataDiscoveryUri() == null || configuration.getOidcMetadataDiscoveryUri().isEmpty()) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_metadataDiscoveryUri'");
        }
        if (configuration.getOidcPostAuthenticationRedirectUri() == null || configuration.getOidcPostAuthenticationRedirectUri().isEmpty()) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_postAuthenticationRedirectUri'");
        }

        if (configuration.getOidcPostLogoutRedirectUri() == null || configuration.getOidcPostLogoutRedirectUri().isEmpty()) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_postLogoutRedirectUri'");
        }
        if (StringUtil.isNullOrEmpty(configuration.getOidcClientId())) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_clientId'");
        }
        if (StringUtil.isNullOrEmpty(configuration.getOidcClientSecret())) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_clientSecret'");
        }
        if (StringUtil.isNullOrEmpty(configuration.getOidcScope())) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_scope'");
        }
        if (StringUtil.isNullOrEmpty(configuration.getOidcClaimNameRoles())) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_claimNameRoles'");
        }
        if (StringUtil.isNullOrEmpty(configuration.getOidcPkceMethod())) {
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_pkceMethod'");
        }
        //@formatter:on
    }

    /**
     * Validation runs before any OIDC field is set, so a bad configuration fails before the
     * redirect URIs and the metadata wrapper are built and before the rotation thread starts.
     */
    public OidcIdentityProvider(BundleContext bundleContext, IdentityProviderConfiguration configuration, int sessionExpirationMinutes) throws URISyntaxException, IdentityProviderException, IllegalArgumentException {
        LOGGER.info("OidcIdentityProvider bundleContext=..., configuration={}, sessionExpirationMinutes={}", configuration, sessionExpirationMinutes);

        this.bundleContext = bundleContext;
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);

        checkOidcConfiguration(configuration);

        this.sessionExpirationMinutes = sessionExpirationMinutes;

        this.postAuthenticationRedirectUri = new OidcUri(configuration.getOidcPostAuthenticationRedirectUri());
        this.postLogoutRedirectUri = new OidcUri(configuration.getOidcPostLogoutRedirectUri());
        this.providerMetadata = new OidcProviderMetadata(configuration.getOidcMetadataDiscoveryUri());

        clientID = new ClientID(configuration.getOidcClientId());
        clientSecret = new Secret(configuration.getOidcClientSecret());

        scope = configuration.getOidcScope();

        claimNameRoles = configuration.getOidcClaimNameRoles();

        claimNameOrganisations = configuration.getOidcClaimNameOrganisations();

        claimNameRights = configuration.getOidcClaimNameRights();

        pkceMethod = configuration.getOidcPkceMethod();

        // The crypto object must exist before rotation is scheduled, because the rotation task
        // calls generateNewKey on it. A NoSuchAlgorithmException from creating the first key is
        // reported as a configuration error.
        try {
            authStateCrypto = new AuthStateCrypto();
            initScheduledTaskForKeyRotation();
        } catch (NoSuchAlgorithmException e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "Failed to generate AES key.", e);
        }
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");

        // shutdownNow interrupts a running rotation and drops pending ones. Setting the field to
        // null makes a second destroy skip the executor.
        if (executorService != null) {
            try {
                executorService.shutdownNow();
                executorService = null;
            } catch (RuntimeException ex) {
                LOGGER.error("Could not shutdown the cleanup task for pending authentication requests", ex);
            }
        }

        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void setUnsupportedIdentityProviderOperationsFallbackHandler(UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler) {
        this.unsupportedIdentityProviderOperationsFallbackHandler = unsupportedIdentityProviderOperationsFallbackHandler;
    }

    @Override
    public UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() {
        return unsupportedIdentityProviderOperationsFallbackHandler;
    }

    @Override
    public boolean isOwner(UserSession userSession) {
        // A session counts as this provider's when it carries provider metadata, which
        // createUserSession stores and updateSession copies. The read holds the map's lock, as the
        // refresh methods do.
        if (userSession != null) {
            Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
            synchronized(sensitiveCustomData) {
                return sensitiveCustomData.containsKey(OIDC_PROVIDER_METADATA);
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * Try to refresh the tokens / session if needed
     * If you don't refresh the tokens, then there is a chance that if the user made no request for some time then the
     * BPC session will be terminated while the OIDC session is still valid.
     * => if the OIDC session is still valid but a new BPC session is started, then the user won't be asked to login
     *    again - which is what the user expects if the OIDC session has already been validated within the @{arg
     *    sessionCheckIntervalInSeconds}
     */
    @Override
    public UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds) throws IdentityProviderException {
        LOGGER.debug("checkSession userSession=..., sessionCheckIntervalInSeconds={}", sessionCheckIntervalInSeconds);
        // Refreshes early enough that the refresh token is still valid at the next check,
        // sessionCheckIntervalInSeconds later. The same session object is returned with its token
        // entries updated in place.
        refreshTokensWithFocusOnExpiredRefreshToken(userSession, sessionCheckIntervalInSeconds);
        return userSession;
    }

    @Override
    public UserSession login(String tenant, String username, String password) throws IdentityProviderException {
        // Password login is not handled by this flow and always yields null.
        return null;
    }

    @Override
    public UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException {
        // Callback-handler login is not handled by this flow and always yields null.
        return null;
    }

    @Override
    public UserSession updateSession(UserSession oldSession, String newTenant) throws IdentityProviderException {
        LOGGER.debug("updateSession oldSession=..., newTenant={}", newTenant);
        // Switching works only to a tenant the session already holds, active or inactive; any
        // other tenant yields null. No provider call is made: the session is rebuilt from the user
        // info and claim sets cached in the old session's sensitive custom data.
        Organisation newTenantOrganisation = OrganisationFactory.getOrganisation(newTenant);
        if (oldSession.hasOrganisation(newTenant) || oldSession.getInactiveOrganisations().contains(newTenantOrganisation)) {
            // since we get all the data from the oidc provider ...
            // we only have to make one part inactive and the other part active again
            Set<Organisation> organisationWhichShouldBeInactive = new HashSet<>();
            // Example: with active {default, A}, inactive {B} and newTenant B, this set becomes
            // {default, A}. createUserSession then keeps B active and moves default and A to
            // inactive, even though extractOrganisations always adds default.
            organisationWhichShouldBeInactive.addAll(oldSession.getOrganisations());
            organisationWhichShouldBeInactive.addAll(oldSession.getInactiveOrganisations());
            organisationWhichShouldBeInactive.remove(newTenantOrganisation);

            UserInfo userInfo = (UserInfo) oldSession.getSensitiveCustomData().get(CUSTOM_DATA_OIDC_USER_INFO);
            @SuppressWarnings("unchecked")
            Set<JWTClaimsSet> claimsSets = (Set<JWTClaimsSet>) oldSession.getSensitiveCustomData().get(CUSTOM_DATA_OIDC_CLAIMS_SETS);
            // Keeps the old session id and rebuilds roles, rights and organisations from the
            // cached claims.
            UserSession userSession = createUserSession(oldSession.getSessionId(), userInfo, claimsSets, organisationWhichShouldBeInactive, newTenantOrganisation);
            // Copying both custom-data maps carries over the tokens, metadata, timestamp and
            // impersonator, so refreshes keep working on the new session. The copied locale and
            // picture overwrite the values just set, under the same keys.
            userSession.getCustomData().putAll(oldSession.getCustomData());
            userSession.getSensitiveCustomData().putAll(oldSession.getSensitiveCustomData());
            return userSession;
        }
        return null;
    }

    /**
     * Makes no provider call. Ending the provider session relies on the browser following the URI
     * from createLogoutURI.
     */
    @Override
    public void logout(String sessionId) throws IdentityProviderException {
        // we could use the backchannel logout
    }

    @Override
    public URI createLogoutURI(UserSession userSession, HttpServletRequest request) throws IdentityProviderException {
        LOGGER.info("createLogoutURI userSession=..., request={}", request);
        // The request URL selects both the provider metadata and the post-logout redirect, the
        // same way as during login.
        String requestUrl = request.getRequestURL().toString();

        OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl);
        URI endSessionEndpoint = oidcProviderMetadata.getEndSessionEndpointURI();

        // The ID token stored by keepTokenResponseInUserSession is sent as the id_token_hint. It
        // stays null for a null session and for one built by getUserInfo, which stores no tokens.
        JWT idToken = null;
        if (userSession != null) {
            Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
            synchronized(sensitiveCustomData) {
                idToken = (JWT) sensitiveCustomData.get(OIDC_ID_TOKEN);
            }
        }

        URI postRedirectUri = postLogoutRedirectUri.getURIforRequestUrl(requestUrl);
        // An X-BPC-Language header is used twice: as an oidc_login_lang query parameter on the
        // post-logout redirect, and as the UI locale of the logout request.
        String bpcLanguageFromHeader = request.getHeader("X-BPC-Language");
        if (!StringUtil.isNullOrEmpty(bpcLanguageFromHeader)) {
            postRedirectUri = UriBuilder.fromUri(postRedirectUri)
                    .queryParam("oidc_login_lang", bpcLanguageFromHeader)
                    .build();
        }
        List<LangTag> langTags = new ArrayList<>();
        // If the header is missing or cannot be parsed, langTags stays empty, whether parse
        // returns null or throws. An empty list is passed as null, so no locale is sent.
        try {
            LangTag langTag = LangTag.parse(bpcLanguageFromHeader);
            if (langTag != null) langTags.add(langTag);
        } catch (Exception e) {
            LOGGER.warn("Failed to parse bpc language header to Nimbus LangTag", e);
        }
        // Builds the end-session request with the ID token hint, post-logout redirect and UI
        // locales; toURI puts them into the endpoint's query string.
        LogoutRequest logoutRequest = new LogoutRequest(endSessionEndpoint, idToken, null, null, postRedirectUri, null, langTags.isEmpty() ? null : langTags);
        return logoutRequest.toURI();
    }

    @Override
    public boolean canUpdateUserPasswords() throws IdentityProviderException {
        return false;
    }

    @Override
    public void updateUserPassword(String userName, String oldPassword, String newPassword) throws IdentityProviderException {
        // Always throws, matching canUpdateUserPasswords returning false.
        throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_UNSUPPORTED_OPERATION");
    }

    @Override
    public UserSession requestUserSession(UserSessionRequest userSessionRequest) throws IdentityProviderException {
        LOGGER.debug("requestUserSession userSessionRequest=...");
        // Only an HTTP request carries both the redirected URI and the auth_state cookie that this
        // flow needs.
        if (!(userSessionRequest instanceof HttpUserSessionRequest httpUserSessionRequest)) {
            throw new IllegalArgumentException("only support HttpUserSessionRequest");
        }

        UserSession userSession = null;
        try {
            URI requestUri = httpUserSessionRequest.getUri();
            String authStateCookie = httpUserSessionRequest.getCookieValue("auth_state");
            // The cookie value set by createAuthRequestCookie must come back here under the same
            // name, auth_state.
            userSession = checkAuthenticationResponse(requestUri, authStateCookie);
        } catch (URISyntaxException | IdentityProviderException e) {
            LOGGER.info("failed to check oidp redirected uri", e);
            // Token errors are rethrown; any other failure only results in no session.
            if (e instanceof IdentityProviderException ie) {
                // Token endpoint failures propagate, including network and parse errors from
                // _fetchAccessToken. State, cookie, authorization-error, trust store and user-info
                // failures are only logged and produce a null session.
                if (ie.isErrorCode(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR)) {
                    throw ie;
                }
            }
        }

        return userSession;
    }

    @Override
    public UserFlowLoginContext createAuthenticationRequestContext(String requestUrl) throws IdentityProviderException {
        LOGGER.info("createAuthenticationRequestURI requestUrl={}", requestUrl);
        // Resolves the redirect URI for this request URL. The token request later resolves it
        // again from the response URL, and both must agree.
        return _createAuthenticationRequestContext(this.postAuthenticationRedirectUri.getURIforRequestUrl(requestUrl), requestUrl);
    }

    private UserFlowLoginContext _createAuthenticationRequestContext(URI postAuthRedirectUri, String requestUrl) throws IdentityProviderException {
        // A fresh random state for each login goes into both the encrypted cookie and the
        // authorization URI. verifyAuthStateAndGetAuthData later requires the two to match.
        State authState = new State();
        CodeChallengeMethod pkceChallengeMethod = null;
        CodeChallenge pkceCodeChallenge = null;
        CodeVerifier pkceCodeVerifier = null;
        // Unknown values fall through to default, so any setting other than S256 or plain turns
        // PKCE off. The verifier travels only inside the encrypted cookie until the token request;
        // the authorization URI carries just the challenge.
        switch (pkceMethod) {
            case "S256":
                pkceChallengeMethod = CodeChallengeMethod.S256;
                pkceCodeVerifier = new CodeVerifier();
                pkceCodeChallenge = CodeChallenge.compute(CodeChallengeMethod.S256, pkceCodeVerifier);
                break;
            case "plain":
                pkceChallengeMethod = CodeChallengeMethod.PLAIN;
                pkceCodeVerifier = new CodeVerifier();
                pkceCodeChallenge = CodeChallenge.compute(CodeChallengeMethod.PLAIN, pkceCodeVerifier);
                break;
            case "none":
            default:
                // NOOP
                break;
        }
        Cookie authReqCookie = createAuthRequestCookie(authState, pkceCodeChallenge, pkceCodeVerifier);

        // Requests the code response type at the authorization endpoint taken from the metadata
        // for this request URL, with a new nonce each time.
        AuthenticationRequest.Builder authRequestBuilder = new AuthenticationRequest.Builder(
            new ResponseType(ResponseType.Value.CODE),
            Scope.parse(this.scope),
            this.clientID,
            this.postAuthenticationRedirectUri.getURIforRequestUrl(requestUrl)
        )
                .endpointURI(this.providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl).getAuthorizationEndpointURI())
                .state(authState)
                .nonce(new Nonce());
        // The builder derives the challenge from the verifier itself, so the pkceCodeChallenge
        // computed above ends up only in the cookie.
        if (pkceChallengeMethod != null) {
            authRequestBuilder = authRequestBuilder.codeChallenge(pkceCodeVerifier, pkceChallengeMethod);
        }
        AuthenticationRequest authenticationRequest = authRequestBuilder.build();

        // The caller must send the cookie along with the redirect to this URI. If the cookie is
        // not sent, the return leg fails in verifyAuthStateAndGetAuthData.
        return new UserFlowLoginContext(authenticationRequest.toURI(), authReqCookie);
    }

    @Override
    public UserSession checkAuthenticationResponse(URI responseUri, String authStateCookie) throws IdentityProviderException {
        LOGGER.info("checkAuthenticationResponse responseURI={}", responseUri);

        // Metadata is chosen from the response URL and passed down, so the token request and the
        // stored session use the same endpoints.
        OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(responseUri.toString());

        AuthenticationSuccessResponse authSuccessResponse = extractAuthenticationResponse(responseUri);
        // The state is checked before the code is exchanged. A response without a matching,
        // unexpired cookie therefore never reaches the token endpoint.
        AuthenticationRequestData authData = verifyAuthStateAndGetAuthData(authSuccessResponse, authStateCookie);

        AuthorizationCode authCode = authSuccessResponse.getAuthorizationCode();
        OIDCTokenResponse accessTokenResponse = fetchAccessTokenByUsingAuthorizationCode(authCode, authData, responseUri, oidcProviderMetadata);
        return createUserSession(accessTokenResponse, oidcProviderMetadata);
    }

    private AuthenticationSuccessResponse extractAuthenticationResponse(URI responseURI) throws IdentityProviderException {
        LOGGER.info("extractAuthenticationResponse responseURI=...");
        AuthenticationSuccessResponse successResponse;
        try {
            // Reads code, state or error parameters from the query of the redirected URI. A
            // provider error response becomes AUTHENTICATION_UNAUTHORIZED, carrying its error code
            // and description.
            AuthenticationResponse authResp = AuthenticationResponseParser.parse(responseURI);
            if (authResp instanceof AuthenticationErrorResponse) {
                LOGGER.warn("Found AuthenticationErrorResponse");
                ErrorObject error = ((AuthenticationErrorResponse)authResp).getErrorObject();
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Auth response error: " + error.getCode() + " - " + error.getDescription());
            }
            successResponse = (AuthenticationSuccessResponse) authResp;
        } catch (ParseException e) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID, "Failed to parse the authentication response.", e);
        }
        return successResponse;
    }

    private AuthenticationRequestData verifyAuthStateAndGetAuthData(AuthenticationSuccessResponse authSuccessResponse, String authStateCookie) throws IdentityProviderException {
        LOGGER.info("verifyAuthStateAndGetAuthData authSuccessResponse=...");
        // Compare state parameter against the authentication request data stored in the browser cookie
        AuthenticationRequestData authData = null;
        try {
            // A null or empty cookie leaves authData null. Any decryption failure is reported as a
            // configuration error.
            if (!StringUtil.isNullOrEmpty(authStateCookie)) {
                authData = authStateCrypto.decrypt(authStateCookie);
            }
        } catch (Exception e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "Failed to decrypt PKCE state cookie.", e);
        }

        LOGGER.info("Auth Request form Cookie: {}", authData);

        // Checks run in order: state present, cookie present, states equal, request not expired.
        // Example: a cookie written at 10:00 carries expiry 10:15, so a response handled at 10:16
        // is rejected even when its state matches.
        if (authSuccessResponse.getState() == null) {
            LOGGER.warn("Invalid AuthenticationResponse. No state parameter provided");
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "State not provided");
        }
        if (authData == null) {
            LOGGER.warn("Could not parse auth state cookie");
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "Failed to parse Auth State Cookie");
        } else if (!authData.state().equals(authSuccessResponse.getState())) {
            LOGGER.warn("Found auth state mismatch. State in Cookie = '{}' but auth response has State = '{}'.", authData.state(), authSuccessResponse.getState());
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "State not valid");
        } else {
            if (LocalDateTime.now().isAfter(authData.expirationDateTime())) {
                LOGGER.warn("Authentication request expired (older than {} minutes).", AUTHORIZATION_REQUEST_LIFETIME_MINUTES);
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "Authentication request expired.");
            }
        }
        return authData;
    }

    private OIDCTokenResponse fetchAccessTokenByUsingAuthorizationCode(AuthorizationCode authCode, AuthenticationRequestData authData, URI responseURI, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("fetchAccessTokenByUsingAuthorizationCode authCode=..., authData=..., responseURI=..., oidcProviderMetadata=...");

        // We've already got the authorization code and the request related data.
        // Create the token request
        URI redirectUriToCheck = postAuthenticationRedirectUri.getURIforRequestUrl(responseURI.toString());
        
        // Each copied parameter has its own try block, so a failure in one still lets the others
        // be added. Example: a response URI ending ?code=c&state=s&theme=dark&language=en gives
        // the configured redirect URI plus theme=dark&language=en. setParameter replaces any
        // existing value with the same name.
        try {
            String themeName = UriQueryUtil.getQueryParams(responseURI).get("theme");
            if (!StringUtil.isNullOrEmpty(themeName)) {
                redirectUriToCheck = new URIBuilder(redirectUriToCheck).
                        setParameter("theme", themeName).
                        build();
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to perform the BPC-5215 theme hack. Should not happen, but I must catch the exceptions.", ex);
        }
        
        try {
            String language = UriQueryUtil.getQueryParams(responseURI).get("language");
            if (!StringUtil.isNullOrEmpty(language)) {
                redirectUriToCheck = new URIBuilder(redirectUriToCheck).
                    setParameter("language", language).
                    build();
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to perform the BPC-5656 language hack. Should not happen, but I must catch the exceptions.", ex);
        }
        
        try {
            // redirectPostAuth is copied in the same way, so a login that carried a
            // post-authentication target keeps it in the redirect_uri the provider compares.
            String postAuthRedirectUri = UriQueryUtil.getQueryParams(responseURI).get("redirectPostAuth");
            if (!StringUtil.isNullOrEmpty(postAuthRedirectUri)) {
                redirectUriToCheck = new URIBuilder(redirectUriToCheck).
                    setParameter("redirectPostAuth", postAuthRedirectUri).
                    build();
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to perform the BPC-10012 setting up redirectPostAuth param", ex);
        }

        // The PKCE verifier from the cookie is null when PKCE was off, and the grant then sends no
        // code_verifier.
        return _fetchAccessToken(
                new AuthorizationCodeGrant(authCode, redirectUriToCheck, authData.pkceCodeVerifier()),
                oidcProviderMetadata
        );
    }

    private OIDCTokenResponse fetchAccessTokenByUsingRefreshToken(RefreshToken refreshToken, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("fetchAccessTokenByUsingRefreshToken refreshToken=..., oidcProviderMetadata=...");
        // Sends the stored refresh token to the token endpoint of the metadata saved with the
        // session.
        return _fetchAccessToken(
                new RefreshTokenGrant(refreshToken),
                oidcProviderMetadata
        );
    }

    /**
     * Shared by the code and refresh grants. Every failure here carries
     * IDENTITY_PROVIDER_TOKEN_ERROR, except the trust store error.
     */
    protected OIDCTokenResponse _fetchAccessToken(AuthorizationGrant tokenGrant, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("_fetchAccessToken tokenGrant=..., oidcProviderMetadata=...");
        try {
            // ClientSecretBasic puts the client id and secret into an HTTP Basic Authorization
            // header.
            TokenRequest tokenReq = new TokenRequest(
                    oidcProviderMetadata.getTokenEndpointURI(),
                    new ClientSecretBasic(this.clientID, this.clientSecret),
                    tokenGrant
            );

            HTTPRequest tokenHttpRequest = tokenReq.toHTTPRequest();
            try {
                // Applied to the request before send. If it fails, a trust store error code is
                // raised, which requestUserSession does not rethrow.
                BpcTrustStore.getInstance().setTo(tokenHttpRequest);
            } catch (Exception ex) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_SOLNOTOR_TRUSTSTORE_ERROR, "Failed to use the BPC trust store.", ex);
            }
            HTTPResponse tokenHTTPResp = tokenHttpRequest.send();
            
            LOGGER.info("Token response:...");
            
            // Once an error response is ruled out, the OIDC parser's success result is an
            // OIDCTokenResponse, which the cast below relies on.
            TokenResponse tokenResponse = OIDCTokenResponseParser.parse(tokenHTTPResp);
            if (tokenResponse instanceof TokenErrorResponse) {
                LOGGER.info("Found TokenErrorResponse");
                ErrorObject error = ((TokenErrorResponse)tokenResponse).getErrorObject();
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "Token response error: " + error.getCode() + " - " + error.getDescription());
            }

            return ((OIDCTokenResponse) tokenResponse);
        } catch (SerializeException | IOException e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "Failed to perform token request.", e);
        } catch (ParseException e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "Failed to parse the token response.", e);
        }
    }

    /**
     * Refreshes when the access token expires within the buffer. The check and the refresh both
     * run under the lock on the sensitive custom data map, so concurrent callers for one session
     * refresh only once; the second caller sees the new timestamp.
     */
    public void refreshTokensWithFocusOnExpiredAccessToken(UserSession userSession) throws IdentityProviderException {
        LOGGER.info("refreshTokensWithFocusOnExpiredAccessToken userSession=...");
        Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
        synchronized(sensitiveCustomData) {
            // The session must have been built from a token response. A missing timestamp makes
            // this unboxing throw, as it does for sessions from getUserInfo.
            long tokenRequestedTimestamp = (Long) sensitiveCustomData.get(OIDC_TOKENS_REQUESTED_TIMESTAMP);
            Number accessTokenExpiresInSec = (Number) sensitiveCustomData.get(OIDC_ACCESS_TOKEN_EXPIRES_IN_SEC);
            if (willTokenExpireSoon(tokenRequestedTimestamp, accessTokenExpiresInSec, AUTHORIZATION_REQUEST_LIFETIME_MINUTES)) {
                refreshAccessToken(userSession);
            }
        }
    }

    /**
     * Uses the refresh token's lifetime with a buffer widened by sessionCheckIntervallInSeconds.
     * The refresh thus happens at the last check before the refresh token would lapse. Example:
     * base 15 plus an interval of 60 gives a buffer of 75 seconds.
     */
    public void refreshTokensWithFocusOnExpiredRefreshToken(UserSession userSession, long sessionCheckIntervallInSeconds) throws IdentityProviderException {
        LOGGER.info("refreshTokensWithFocusOnExpiredRefreshToken userSession=..., sessionCheckIntervallInSeconds={}", sessionCheckIntervallInSeconds);
        Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
        synchronized(sensitiveCustomData) {
            long tokenRequestedTimestamp = (Long) sensitiveCustomData.get(OIDC_TOKENS_REQUESTED_TIMESTAMP);
            // Null when the provider sent no refresh_expires_in, and willTokenExpireSoon then
            // throws on it.
            Number refreshTokenExpiresInSec = (Number) sensitiveCustomData.get(OIDC_REFRESH_TOKEN_EXPIRES_IN_SEC);
            if (willTokenExpireSoon(tokenRequestedTimestamp, refreshTokenExpiresInSec, AUTHORIZATION_REQUEST_LIFETIME_MINUTES + sessionCheckIntervallInSeconds)) {
                refreshAccessToken(userSession);
            }
        }
    }

    /**
     * True once now plus the buffer reaches the time the tokens were stored plus their lifetime.
     * Example: tokens stored at 1,000,000 ms with expires_in 300 lapse at 1,300,000 ms; with a
     * 75-second buffer this turns true from 1,225,000 ms.
     */
    private boolean willTokenExpireSoon(long tokenRequestedTimestamp, Number tokenExpiresInSeconds, long bufferInSeconds) {
        return System.currentTimeMillis() + bufferInSeconds * 1000
                >= tokenRequestedTimestamp + tokenExpiresInSeconds.longValue() * 1000;
    }

    /**
     * Callers hold the sensitive map's lock, and keepTokenResponseInUserSession depends on that
     * for its unsynchronized writes.
     */
    private void refreshAccessToken(UserSession userSession) throws IdentityProviderException {
        LOGGER.info("refreshAccessToken userSession=...");
        Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();

        // Uses the metadata saved at login instead of a lookup by request URL, since no request is
        // available here.
        OIDCProviderMetadata oidcProviderMetadata = (OIDCProviderMetadata) sensitiveCustomData.get(OIDC_PROVIDER_METADATA);
        RefreshToken refreshToken = (RefreshToken) sensitiveCustomData.get(OIDC_REFRESH_TOKEN);
        OIDCTokenResponse tokenResponse = fetchAccessTokenByUsingRefreshToken(refreshToken, oidcProviderMetadata);

        // Overwrites all token entries and resets the stored timestamp to now, which restarts both
        // expiry clocks.
        keepTokenResponseInUserSession(userSession, tokenResponse);
    }

    protected UserSession createUserSession(OIDCTokenResponse accessTokenResponse, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("createUserSession accessTokenResponse=..., oidcProviderMetadata=...");
        AccessToken accessToken = accessTokenResponse.getTokens().getAccessToken();
        // The session_state field of the token response JSON becomes the session id when present;
        // otherwise the next method uses a random UUID.
        String sessionId = accessTokenResponse.toJSONObject().getAsString("session_state");

        return createUserSession(accessToken, sessionId, accessTokenResponse, oidcProviderMetadata);
    }

    /**
     * Called with a token response after login and with null from getUserInfo. With null, no
     * tokens are stored and the claim sets hold only the access token's claims, if that token is a
     * JWT.
     */
    protected UserSession createUserSession(AccessToken accessToken, String sessionId, OIDCTokenResponse accessTokenResponse, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("createUserSession accessToken=..., sessionId=..., accessTokenResponse=..., oidcProviderMetadata=...");
        sessionId = StringUtil.isNullOrEmpty(sessionId) ? UUIDGenerator.randomUUID() : sessionId;

        // Get user's claims
        UserInfoSuccessResponse userInfoResponse = fetchUserInfo(accessToken, oidcProviderMetadata);
        UserInfo userInfo = extractUserInfo(userInfoResponse);

        // get claimsSets
        JWT idToken = null;
        // The ID token exists only when there is a token response.
        if (accessTokenResponse != null) {
            idToken = accessTokenResponse.getTokens().toOIDCTokens().getIDToken();
        }
        Set<JWTClaimsSet> claimsSets = new HashSet<>();
        // Both parses share one try block. A failing ID token parse also skips the access token,
        // while a non-JWT access token leaves the ID token claims in place; either failure is only
        // logged.
        try {
            // the ID token first, as an access token need not be a JWT
            if (idToken != null) {
                claimsSets.add(idToken.getJWTClaimsSet());
            }
            if (accessToken != null) {
                claimsSets.add(JWTParser.parse(accessToken.getValue()).getJWTClaimsSet());
            }
        } catch (java.text.ParseException e) {
            LOGGER.info("failed to parse token claims", e);
        }

        // Built first without inactive organisations. The sensitive entries are added afterwards
        // without a lock, since the new session has not yet been returned to anyone.
        UserSession userSession = createUserSession(sessionId, userInfo, claimsSets, null, null);

        // sensitive custom data
        userSession.getSensitiveCustomData().put(OIDC_PROVIDER_METADATA, oidcProviderMetadata);
        userSession.getSensitiveCustomData().put(CUSTOM_DATA_OIDC_USER_INFO, userInfo);
        userSession.getSensitiveCustomData().put(CUSTOM_DATA_OIDC_CLAIMS_SETS, claimsSets);

        // the enhanced stuff
        if (accessTokenResponse != null) {
            keepTokenResponseInUserSession(userSession, accessTokenResponse);
        }
        // Runs for every session, with or without a token response, so the user info JWT key is
        // always attempted.
        keepUserInfoAsJWTInUserSession(userSession, userInfo, userInfoResponse);

        return userSession;
    }

    @NotNull
    private UserSession createUserSession(String sessionId, UserInfo userInfo, Set<JWTClaimsSet> claimsSets, Set<Organisation> organisationsWhichShouldBeInactive, Organisation explicitActiveOrganisation) {
        LOGGER.info("Create UserSession");
        Date expirationDate = getSessionExpirationDate();

        // Get roles from claims
        Set<Role> roles = extractRoles(claimNameRoles, userInfo, claimsSets);
        Set<Organisation> organisations = extractOrganisations(claimNameOrganisations, userInfo, claimsSets);
        // The explicit organisation is added before the inactive ones are removed. updateSession's
        // target therefore stays active, while every organisation in the inactive set leaves the
        // active set.
        if (explicitActiveOrganisation != null) {
            organisations.add(explicitActiveOrganisation);
        }
        Set<InactiveOrganisation> inactiveOrganisations = new HashSet<>();
        if (organisationsWhichShouldBeInactive != null && !organisationsWhichShouldBeInactive.isEmpty()) {
            for (Organisation organisationWhichShouldBeInactive : organisationsWhichShouldBeInactive) {
                inactiveOrganisations.add(OrganisationFactory.getInactiveOrganisation(organisationWhichShouldBeInactive.getName()));
                organisations.remove(organisationWhichShouldBeInactive);
            }
        }
        Set<Right> rights = extractRights(claimNameRights, userInfo, claimsSets);
        // Left empty: no principals are taken from the provider.
        Map<String, List<String>> principals = new HashMap<>();

        String loginName = getUsername(userInfo);

        UserSession userSession = UserSessionImpl.UserSessionImplBuilder.newInstance()
                .withSessionId(sessionId)
                .withFirstName(userInfo.getGivenName())
                .withLastName(userInfo.getFamilyName())
                .withLoginName(loginName)
                .withEmail(userInfo.getEmailAddress())
                .withExpirationDate(expirationDate)
                .withOrganisations(organisations)
                .withInactiveOrganisations(inactiveOrganisations)
                .withRoles(roles)
                .withRights(rights)
                .withPrincipals(principals)
                .build();

        // Locale and picture are stored as the user info gives them and are null when the provider
        // omits those claims.
        userSession.getCustomData().put("locale", userInfo.getLocale());
        userSession.getCustomData().put("picture", userInfo.getPicture());

        return userSession;
    }

    private UserInfoSuccessResponse fetchUserInfo(AccessToken accessToken, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("fetchUserInfo accessToken=..., oidcProviderMetadata=...");
        try {
            // Calls the user info endpoint with the access token. The same trust store handling
            // applies as for the token request.
            UserInfoRequest userInfoReq = new UserInfoRequest(
                    oidcProviderMetadata.getUserInfoEndpointURI(),
                    accessToken
            );

            HTTPRequest userInfoHttpRequest = userInfoReq.toHTTPRequest();
            try {
                BpcTrustStore.getInstance().setTo(userInfoHttpRequest);
            } catch (Exception ex) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_SOLNOTOR_TRUSTSTORE_ERROR, "Failed to use the Solnotor trust store.", ex);
            }
            HTTPResponse userInfoHTTPResp = userInfoHttpRequest.send();

            LOGGER.info("User info response: {}", userInfoHTTPResp.getContent());

            // A provider error becomes AUTHENTICATION_UNAUTHORIZED, an unparsable body
            // AUTHENTICATION_RESPONSE_INVALID, and a send failure
            // IDENTITY_PROVIDER_AUTH_FLOW_ERROR; requestUserSession swallows all three.
            UserInfoResponse userInfoResponse = UserInfoResponse.parse(userInfoHTTPResp);
            if (userInfoResponse instanceof UserInfoErrorResponse) {
                LOGGER.info("Found UserInfoErrorResponse");
                ErrorObject error = ((UserInfoErrorResponse)userInfoResponse).getErrorObject();
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "User info response error: " + error.getCode() + " - " + error.getDescription());
            }

            return ((UserInfoSuccessResponse)userInfoResponse);
        } catch (ParseException ex) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID, "Failed to parse the user info response.", ex);
        } catch (SerializeException | IOException e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "Failed to perform the user info request.", e);
        }
    }

    private UserInfo extractUserInfo(UserInfoSuccessResponse userInfoSuccessResponse) throws IdentityProviderException {
        LOGGER.info("extractUserInfo userInfoSuccessResponse=...");
        try {
            // The provider may answer with plain JSON or with a JWT; for a JWT the claims are read
            // into a UserInfo. If neither is present, null is returned.
            UserInfo userInfo = userInfoSuccessResponse.getUserInfo();
            if (userInfo == null && userInfoSuccessResponse.getUserInfoJWT() != null) {
                userInfo = new UserInfo(userInfoSuccessResponse.getUserInfoJWT().getJWTClaimsSet());
            }
            return userInfo;
        } catch (java.text.ParseException ex) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID, "Failed to parse the user info success response.", ex);
        }
    }

    private void keepTokenResponseInUserSession(UserSession userSession, OIDCTokenResponse accessTokenResponse) {
        LOGGER.info("keepTokenResponseInUserSession userSession=..., accessTokenResponse=...");

        // This timestamp anchors both expires_in values: willTokenExpireSoon adds each lifetime to
        // it.
        long tokensRequestedTimestamp = System.currentTimeMillis();
        JWT idToken = accessTokenResponse.getOIDCTokens().getIDToken();
        AccessToken accessToken = accessTokenResponse.getTokens().getAccessToken();
        // expires_in and refresh_expires_in are read directly from the response JSON as numbers
        // and are null when absent.
        Number accessTokenExpiresInSeconds = accessTokenResponse.toJSONObject().getAsNumber("expires_in");
        RefreshToken refreshToken = accessTokenResponse.getTokens().getRefreshToken();
        Number refreshTokenExpiresInSeconds = accessTokenResponse.toJSONObject().getAsNumber("refresh_expires_in");

        Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
        sensitiveCustomData.put(OIDC_ID_TOKEN, idToken);
        sensitiveCustomData.put(OIDC_TOKENS_REQUESTED_TIMESTAMP, tokensRequestedTimestamp);
        sensitiveCustomData.put(OIDC_ACCESS_TOKEN, accessToken);
        sensitiveCustomData.put(OIDC_ACCESS_TOKEN_EXPIRES_IN_SEC, accessTokenExpiresInSeconds);
        sensitiveCustomData.put(OIDC_REFRESH_TOKEN, refreshToken);
        sensitiveCustomData.put(OIDC_REFRESH_TOKEN_EXPIRES_IN_SEC, refreshTokenExpiresInSeconds);

        try {
            // set the impersonator from the access token claim, if present
            Object impersonatorClaimObject = SignedJWT.parse(accessToken.getValue()).getJWTClaimsSet().getClaim("impersonator");
            if (impersonatorClaimObject instanceof Map) {
                userSession.getCustomData().put("impersonator", new HashMap<>((Map<?, ?>) impersonatorClaimObject));
            }
            else if (impersonatorClaimObject != null) {
                LOGGER.error("When you see this log message, then please inform the BPC developers that the 'impersonatorClaimObject' type has been changed and must be adjusted.");
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to set the impersonator ... {}", e.getMessage(), e);
        }
    }

    private void keepUserInfoAsJWTInUserSession(UserSession userSession, UserInfo userInfo, UserInfoSuccessResponse userInfoSuccessResponse) {
        // A JWT received from the provider is stored as serialized. Otherwise the claims are
        // wrapped in an unsigned PlainJWT, so the key holds a JWT string unless building the
        // claims set fails.
        if (userInfoSuccessResponse.getUserInfoJWT() != null) {
            userSession.getCustomData().put(USER_INFO_JWT_KEY, userInfoSuccessResponse.getUserInfoJWT().serialize());
        } else {
            try {
                userSession.getCustomData().put(USER_INFO_JWT_KEY, new PlainJWT(userInfo.toJWTClaimsSet()).serialize());
            } catch (ParseException e) {
                LOGGER.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * Roles from the fallback handler and from the configured claims are merged; duplicates
     * collapse in the set.
     */
    private Set<Role> extractRoles(String claimNameRolesToExtract, UserInfo userInfo, Set<JWTClaimsSet> claimsSets) {
        LOGGER.info("extractRoles claimNameRolesToExtract={}, userInfo=...", claimNameRolesToExtract);
        Set<Role> roles = new HashSet<>();

        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            roles.addAll(unsupportedIdentityProviderOperationsFallbackHandler.getUserRoles(getUsername(userInfo)));
        }

        for (String roleName : extractFromClaim(claimNameRolesToExtract, userInfo, claimsSets)) {
            roles.add(RolesFactory.getRole(roleName));
        }

        return roles;
    }

    private Set<Organisation> extractOrganisations(String claimNameOrganisationsToExtract, UserInfo userInfo, Set<JWTClaimsSet> claimsSets) {
        LOGGER.info("extractOrganisations claimNameOrganisationsToExtract={}, userInfo=...", claimNameOrganisationsToExtract);
        Set<Organisation> organisations = new HashSet<>();
        // The default organisation is always included, ahead of the handler's and the claims'
        // organisations.
        organisations.add(OrganisationFactory.getDefaultOrganisation());

        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            organisations.addAll(unsupportedIdentityProviderOperationsFallbackHandler.getUserOrganisations(getUsername(userInfo)));
        }

        for (String orgName : extractFromClaim(claimNameOrganisationsToExtract, userInfo, claimsSets)) {
            organisations.add(OrganisationFactory.getOrganisation(orgName));
        }

        return organisations;
    }

    private Set<Right> extractRights(String claimNameRightsToExtract, UserInfo userInfo, Set<JWTClaimsSet> claimsSets) {
        LOGGER.info("extractRights claimNameRightsToExtract={}, userInfo=...", claimNameRightsToExtract);
        Set<Right> rights = new HashSet<>();
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            // Handler rights are looked up by the same login name that getUsername gives the
            // session.
            rights.addAll(unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(getUsername(userInfo)));
        }

        for (String rightName : extractFromClaim(claimNameRightsToExtract, userInfo, claimsSets)) {
            rights.add(RightFactory.getRight(rightName));
        }
        return rights;
    }


    /**
     * For each comma-separated claim name, walks its dotted path through the user info and then
     * through each claim set, collecting string values into one set. Example: for
     * "roles,realm_access.roles" and a claim set {realm_access: {roles: [a, b]}}, the first name
     * finds nothing, and the second steps into the object and adds a and b.
     */
    protected static Set<String> extractFromClaim(String claimNameToExtract, UserInfo userInfo, Set<JWTClaimsSet> claimsSets) {
        LOGGER.info("extractFromClaim claimNameToExtract={}, userInfo=..., claimsSets=...", claimNameToExtract);
        Set<String> values = new HashSet<>();

        // every configured claim is looked up in the user info and in every claim set
        List<String> claimNames = StringUtil.explode(claimNameToExtract, ",");
        if (claimNames != null) {
            for (String claimName : claimNames) {
                // claim names may address nested values with dots
                List <String> splittedClaimNames = ClaimNameSplitter.splitClaimNameWithDots(claimName);

                // user info
                if (userInfo != null) {
                    // current is null before the first segment, so the first lookup goes to the
                    // top-level claims, and later segments step into a JSONObject. Values are
                    // collected whenever current is an array or a string, at whatever depth the
                    // walk has reached. A string is split on commas, so "a,b" yields a and b.
                    Object current = null;
                    for (String splittedClaimName : splittedClaimNames) {
                        if (current == null) {
                            current = userInfo.getClaim(splittedClaimName);
                            if (current == null) {
                                // claim was not found in this obj
                                break;
                            }
                            // else - traverse deeper
                        } else if (current instanceof JSONObject jsonObject) {
                            current = jsonObject.get(splittedClaimName);
                            if (current == null) break; // a nested claim is missing
                        }

                        if (current instanceof JSONArray) {
                            List<String> claimValues = JSONArrayUtils.toStringList((JSONArray)current);
                            values.addAll(claimValues);
                        } else if (current instanceof String) {
                            // a string claim holds comma separated values
                            List<String> claimValues = StringUtil.explode((String) current, ",");
                            values.addAll(claimValues);
                        }
                    }
                }

                // claim set
                if (claimsSets != null) {
                    // The same walk runs for every claim set, testing Map and List instead of the
                    // JSON library types used for the user info.
                    for (JWTClaimsSet claimSet : claimsSets) {
                        Object current = null;
                        for (String splittedClaimName : splittedClaimNames) {
                            if (current == null) {
                                current = claimSet.getClaim(splittedClaimName);
                                if (current == null) {
                                    // claim was not found in this obj
                                    break;
                                }
                                // else - traverse deeper
                            } else if (current instanceof Map jsonObject) {
                                current = jsonObject.get(splittedClaimName);
                                if (current == null) break; // a nested claim is missing
                            }

                            if (current instanceof List) {
                                for (Object roleName : (List) current) {
                                    values.add(roleName.toString()); // NOTE-LIMITATION: nested role lists are not supported!
                                }
                            } else if (current instanceof String) {
                                // a string claim holds comma separated values
                                List<String> claimValues = StringUtil.explode((String) current, ",");
                                values.addAll(claimValues);
                            }
                        }
                    }
                }
            }
        }
        return values;
    }

    @Override
    public URI getPostAuthenticationRedirectUri(String requestUrl) {
        LOGGER.info("getPostAuthenticationRedirectUri requestUrl={}", requestUrl);
        return this.postAuthenticationRedirectUri.getURIforRequestUrl(requestUrl);
    }

    /**
     * Overridable hook; the default uses the configured minutes.
     */
    protected Date getSessionExpirationDate() {
        LOGGER.info("getSessionExpirationDate");
        return getSessionExpirationDateFromIdpBackendConnectionSetting();
    }

    /**
     * @return the current time plus the configured session expiration minutes
     */
    protected Date getSessionExpirationDateFromIdpBackendConnectionSetting() {
        LOGGER.info("Using the idp backend connection session expiration value: {} minutes", sessionExpirationMinutes);
        // Example: with 30 minutes configured and the current time 12:00, the session expires at
        // 12:30 local time. Timestamp extends Date and serves as the Date here.
        return Timestamp.valueOf(LocalDateTime.now().plusMinutes(sessionExpirationMinutes));
    }

    /**
     * The login name falls back from preferred_username to the email address, then to a non-empty
     * sub claim, then to the user info's hash code as a string, so it is never null.
     */
    private String getUsername(UserInfo userInfo) {
        String loginName = userInfo.getPreferredUsername();

        if (loginName == null) {
            if (userInfo.getEmailAddress() != null) {
                LOGGER.warn("Didn't got a preferred_username from IdP - Using email address");
                loginName = userInfo.getEmailAddress();
            } else if (userInfo.getStringClaim("sub") != null && userInfo.getStringClaim("sub").length() > 0) {
                LOGGER.warn("Didn't got a preferred_username or email from IdP - Using sub");
                loginName = userInfo.getStringClaim("sub");
            } else {
                LOGGER.error("Didn't got a any id for the user from IdP - this should never happen!");
                loginName = Integer.toString(userInfo.hashCode());
            }
        }

        return loginName;
    }

    public UserSession getUserInfo(HttpServletRequest req, String accessTokenType, String accessToken) throws IdentityProviderException {
        LOGGER.info("getUserInfo req=..., accessTokenType={}, accessToken=...", accessTokenType);
        AccessToken accessTokenObject;
        // Bearer and DPoP are matched by their standard type names, ignoring case; any other type
        // wraps the token without a type.
        if (AccessTokenType.BEARER.getValue().equalsIgnoreCase(accessTokenType)) {
            accessTokenObject = new BearerAccessToken(accessToken);
        } else if (AccessTokenType.DPOP.getValue().equalsIgnoreCase(accessTokenType)) {
            accessTokenObject = new DPoPAccessToken(accessToken);
        } else {
            accessTokenObject = new TypelessAccessToken(accessToken);
        }

        // Builds a session directly from a caller-supplied token, with a random id and no stored
        // tokens, so the refresh methods cannot be used on it.
        OIDCProviderMetadata oidcProviderMetadata = this.providerMetadata.getOIDCProviderMetadataForRequestUrl(req.getRequestURL().toString());

        return createUserSession(accessTokenObject, null, null, oidcProviderMetadata);
    }

    /**
     * Performs no check and never throws.
     */
    public void performConnectionTest() throws ConnectionTestException {
        LOGGER.info("performConnectionTest");
        // NOOP
    }

    private Cookie createAuthRequestCookie(State authState, CodeChallenge pkceCodeChallenge, CodeVerifier pkceCodeVerifier) throws IdentityProviderException {
        LOGGER.debug("createAuthRequestCookie authState={}, pkceCodeChallenge=..., pkceCodeVerifier=...", authState);
        // The record holds the state, an expiry 15 minutes ahead, and the PKCE challenge and
        // verifier, both null when PKCE is off.
        AuthenticationRequestData requestData = new AuthenticationRequestData(
            authState, LocalDateTime.now().plusMinutes(AUTHORIZATION_REQUEST_LIFETIME_MINUTES), pkceCodeChallenge, pkceCodeVerifier
        );

        Cookie authRequestCookie = null;
        String authStateCookieValue = null;
        try {
            authStateCookieValue = authStateCrypto.encrypt(requestData);
        } catch (Exception e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "Failed to encrypt Auth Request cookie.", e);
        }
        // HttpOnly keeps the encrypted value away from page scripts, and the path limits the
        // cookie to the client path. The browser keeps the cookie for a max age of 300 seconds.
        authRequestCookie = new Cookie("auth_state", authStateCookieValue);
        authRequestCookie.setPath(getBpcClientPath());
        authRequestCookie.setHttpOnly(true);
        authRequestCookie.setMaxAge(300);
        
        return authRequestCookie;
    }

    private String getBpcClientPath() {
        try {
            // Any failure, including a missing module manager or core module, falls back to the
            // root path; "/" is also the default when the setting has no value.
            CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
            return coreModule.getConfiguration().getSettingValue("clientPath").asString("/");
        } catch (Exception e) {
            return "/";
        }
    }

    private void initScheduledTaskForKeyRotation() {
        LOGGER.info("initScheduledTaskForKeyRotation");
        executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-auth-request-key-rotation"));
        // Fixed delay: the first rotation runs after 60 minutes, and each later one 60 minutes
        // after the previous one finished.
        executorService.scheduleWithFixedDelay(authStateCryptoKeyRotation(), AUTH_STATE_CRYPTO_KEY_ROTATION_PERIOD_MINUTES, AUTH_STATE_CRYPTO_KEY_ROTATION_PERIOD_MINUTES, TimeUnit.MINUTES);
    }

    private Runnable authStateCryptoKeyRotation() {
        LOGGER.info("authStateCryptoKeyRotation");
        return new Runnable() {

            @Override
            public void run() {
                LOGGER.info("OIDC AuthStateCrypto Key Rotation ...");
                // Throwable is caught because an exception escaping run would cancel all later
                // runs of this scheduled task.
                try {
                    authStateCrypto.generateNewKey();
                } catch (Throwable t) {
                    LOGGER.error("Failed to generate a new key for AuthStateCrypto.", t);
                }
            }
        };
    }
}
