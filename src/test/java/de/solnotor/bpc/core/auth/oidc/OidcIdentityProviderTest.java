/*
 * Switches the running test program to OidcIdentityProvider against an OidcProviderStandIn server
 * for the whole class, and closes the switch and the server after all tests. A login context is
 * taken from CoreBundleService, and its authorization URI is followed with
 * IdentityProviderSwitch.authorize to get the callback URL. That URL is then replayed through an
 * Http client holding the login's auth state cookie, and the REST server's status codes are
 * checked. Other tests check the query parameters of the authorization and logout URIs and the
 * static claim extraction of OidcIdentityProvider.
 */
package de.solnotor.bpc.core.auth.oidc;

import static de.solnotor.bpc.core.auth.IdentityProviderSwitch.BASE_URL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.Http;
import de.solnotor.bpc.ServletRequests;
import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.auth.UserFlowLoginContext;
import de.solnotor.bpc.api.exception.UserFlowIdentityProviderResponseException;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.core.auth.IdentityProviderSwitch;
import de.solnotor.bpc.util.UriQueryUtil;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.oidc.OidcProviderStandIn;

/**
 * The authorization code login with PKCE against the OIDC provider stand-in, as a browser goes
 * through it: the login context of the core bundle service, the provider's redirect back to the
 * REST server, and the session cookie of that answer.
 */
class OidcIdentityProviderTest {

    private static OidcProviderStandIn provider;
    private static IdentityProviderSwitch oidc;

    @BeforeAll
    static void useOidc() throws Exception {
        TestProgram.start();
        provider = new OidcProviderStandIn(0, BASE_URL);
        oidc = IdentityProviderSwitch.to(IdentityProviderSwitch.settings("oidc", provider.discoveryUri(),
                OidcProviderStandIn.CLIENT_ID, OidcProviderStandIn.CLIENT_SECRET, BASE_URL + "loggers/all"), OidcIdentityProvider.class);
    }

    @AfterAll
    static void useLocalProviderAgain() throws Exception {
        // With finally, the provider server is shut down even if closing the switch fails.
        try {
            if (oidc != null) oidc.close();
        } finally {
            if (provider != null) provider.close();
        }
    }

    @Test
    void aBrowserSignsInWithPkceAndStaysSignedIn() throws Exception {
        CoreBundleService coreBundleService = TestProgram.service(CoreBundleService.class);
        assertTrue(coreBundleService.isUserFlowIdentityProviderInUse());
        // The page's query carries theme and language. The language becomes ui_locales and the
        // whole URL becomes redirect_uri, so the browser returns to the same page.
        UserFlowLoginContext login = coreBundleService.getUserFlowIdentityProviderLoginContext(
                ServletRequests.get(BASE_URL + "loggers/all?theme=dark&language=de"));
        Map<String, String> authorization = UriQueryUtil.getQueryParams(login.redirectUri());
        // S256 is the PKCE method in which the code challenge is the SHA-256 hash of the code
        // verifier.
        assertEquals("S256", authorization.get("code_challenge_method"));
        assertEquals("de", authorization.get("ui_locales"));
        assertEquals(BASE_URL + "loggers/all?theme=dark&language=de", authorization.get("redirect_uri"));

        // The returned URL is where the provider redirects, carrying code and state, and it must
        // be recognised as a callback.
        String callback = IdentityProviderSwitch.authorize(login.redirectUri());
        assertTrue(coreBundleService.isUserFlowIdentityProviderCallback(ServletRequests.get(callback)));
        // The callback only counts with the auth state cookie of the same login, which browserWith
        // puts into the client.
        Http browser = browserWith(login);
        // This first request on the callback URL signs in and sets the session cookie that the
        // next two requests carry.
        assertEquals(200, browser.get(path(callback)).statusCode(), "the role LOGGERS_ADMIN of the access token");
        assertEquals(200, browser.get("loggers/all").statusCode(), "signed in by the session cookie");
        assertEquals(403, browser.get("opensearch/indices").statusCode(), "no role OPENSEARCH_ADMIN");
    }

    @Test
    void aCallbackCountsOnlyWithItsOwnStateAndOnce() throws Exception {
        CoreBundleService coreBundleService = TestProgram.service(CoreBundleService.class);
        // Two independent logins, each with its own state and cookie; only the first one goes
        // through authorization.
        UserFlowLoginContext login = coreBundleService.getUserFlowIdentityProviderLoginContext(ServletRequests.get(BASE_URL + "loggers/all"));
        UserFlowLoginContext otherLogin = coreBundleService.getUserFlowIdentityProviderLoginContext(ServletRequests.get(BASE_URL + "loggers/all"));
        String callback = IdentityProviderSwitch.authorize(login.redirectUri());

        // The state does not match otherLogin's cookie, so this fails. The code stays usable, as
        // the successful request on the next line shows.
        assertEquals(401, browserWith(otherLogin).get(path(callback)).statusCode(), "the state of another login");
        assertEquals(200, browserWith(login).get(path(callback)).statusCode());
        assertEquals(401, browserWith(login).get(path(callback)).statusCode(), "the code is used up");

        // A code and state that belong to no login are not taken as a callback: the call returns
        // false instead of throwing.
        assertFalse(coreBundleService.isUserFlowIdentityProviderCallback(ServletRequests.get(BASE_URL + "loggers/all?code=c&state=s")));
        // An error parameter from the provider is turned into an exception whose details hold the
        // error value.
        UserFlowIdentityProviderResponseException refused = assertThrows(UserFlowIdentityProviderResponseException.class,
                () -> coreBundleService.isUserFlowIdentityProviderCallback(ServletRequests.get(BASE_URL + "loggers/all?error=access_denied&state=s")));
        assertEquals("access_denied", refused.getDetails().get("error"));
    }

    @Test
    void rolesOfTheIdTokenCountWhenTheAccessTokenIsOpaque() throws Exception {
        // With opaque set, the role LOGGERS_ADMIN needed for the 200 must come from the ID token.
        // The flag is reset in finally for the other tests.
        provider.opaque = true;
        try {
            UserFlowLoginContext login = TestProgram.service(CoreBundleService.class).getUserFlowIdentityProviderLoginContext(ServletRequests.get(BASE_URL + "loggers/all"));
            assertEquals(200, browserWith(login).get(path(IdentityProviderSwitch.authorize(login.redirectUri()))).statusCode());
        } finally {
            provider.opaque = false;
        }
    }

    @Test
    void aLogoutWithoutLanguageHeaderNamesNoUiLocales() throws Exception {
        // The session argument is null, so the logout URI is built from the request alone.
        URI logout = ((OidcIdentityProvider) IdentityProviderSwitch.current()).createLogoutURI(null, ServletRequests.get(BASE_URL + "loggers/all"));
        // Without the X-BPC-Language header, the signed-out target gets no oidc_login_lang query
        // and no ui_locales parameter is added, unlike the Keycloak logout called with the header.
        assertEquals(BASE_URL + "signed-out", UriQueryUtil.getQueryParams(logout).get("post_logout_redirect_uri"));
        assertFalse(UriQueryUtil.getQueryParams(logout).containsKey("ui_locales"));
    }

    @Test
    void aDottedClaimWithAMissingMiddlePartYieldsNothing() throws Exception {
        // Path a.b.c stops at a because a has no b, and must not fall back to the top-level c with
        // its stray value, while path a.x yields r1. The same result is expected from UserInfo
        // claims and from a set of JWT claim sets.
        String claims = "{\"sub\": \"jdoe\", \"a\": {\"x\": \"r1\"}, \"c\": [\"stray\"]}";
        assertEquals(Set.of("r1"), OidcIdentityProvider.extractFromClaim("a.b.c,a.x", UserInfo.parse(claims), null));
        assertEquals(Set.of("r1"), OidcIdentityProvider.extractFromClaim("a.b.c,a.x", null, Set.of(JWTClaimsSet.parse(claims))));
    }

    /** A browser holding the auth state cookie of the login. */
    private static Http browserWith(UserFlowLoginContext login) {
        Http browser = new Http();
        // The cookie is copied into a java.net.HttpCookie with the same name, value and path.
        HttpCookie cookie = new HttpCookie(login.authStateCookie().getName(), login.authStateCookie().getValue());
        cookie.setPath(login.authStateCookie().getPath());
        // Version 0 is the plain Netscape cookie form of HttpCookie, sent without the attributes
        // of the RFC 2965 form.
        cookie.setVersion(0);
        // Stored under BASE_URL, so every request of this client to the REST server sends it.
        browser.cookies().getCookieStore().add(URI.create(BASE_URL), cookie);
        return browser;
    }

    private static String path(String url) {
        // Callbacks must point at the REST server. The prefix is cut off because Http takes paths
        // relative to BASE_URL, as in browser.get("loggers/all").
        assertTrue(url.startsWith(BASE_URL), url);
        return url.substring(BASE_URL.length());
    }
}
