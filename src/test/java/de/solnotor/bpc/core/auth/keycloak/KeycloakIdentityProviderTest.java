/*
 * Starts the test program, starts a KeycloakStandIn server and switches the identity provider to
 * KeycloakIdentityProvider for the whole class. After all tests it closes the switch and then
 * stops the server. Most tests sign in as the administrator kcadmin through the authorization
 * endpoint. They then call the provider's user, role and organisation methods, and often check the
 * result directly in the server's own records. One test uses an API key session instead of a user
 * sign-in and toggles the server's refusal of client credentials.
 */
package de.solnotor.bpc.core.auth.keycloak;

import static de.solnotor.bpc.core.auth.IdentityProviderSwitch.BASE_URL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.ServletRequests;
import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserFlowLoginContext;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.apikey.APIKeySession;
import de.solnotor.bpc.core.auth.IdentityProviderSwitch;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.UserNotFoundException;

import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.keycloak.KeycloakStandIn;

/**
 * Identity management through the Keycloak admin API of the stand-in, by the session of the
 * administrator "kcadmin" signed in with the authorization code flow.
 */
class KeycloakIdentityProviderTest {

    private static KeycloakStandIn keycloakServer;
    private static IdentityProviderSwitch keycloakInUse;
    private static KeycloakIdentityProvider keycloak;
    /**
     * One request reused for every admin call, pointing at the same page that the settings name as
     * redirect target.
     */
    private static final HttpServletRequest REQUEST = ServletRequests.get(BASE_URL + "loggers/all");

    @BeforeAll
    static void useKeycloak() throws Exception {
        TestProgram.start();
        keycloakServer = new KeycloakStandIn(0, BASE_URL);
        // The last test's sleeps of 7 and 6 seconds are measured against this lifetime.
        keycloakServer.clientTokenSeconds = 6; // refreshed every 5 seconds
        keycloakInUse = IdentityProviderSwitch.to(IdentityProviderSwitch.settings("keycloak", keycloakServer.discoveryUri(),
                KeycloakStandIn.CLIENT_ID, KeycloakStandIn.CLIENT_SECRET, BASE_URL + "loggers/all"), KeycloakIdentityProvider.class);
        // The cast holds because the switch was made with KeycloakIdentityProvider.class, and the
        // tests need its own methods such as createLogoutURI.
        keycloak = (KeycloakIdentityProvider) IdentityProviderSwitch.current();
    }

    @AfterAll
    static void useLocalProviderAgain() throws Exception {
        // The finally stops the server even if closing the switch throws, and the null checks
        // cover a failure early in useKeycloak.
        try {
            if (keycloakInUse != null) keycloakInUse.close();
        } finally {
            if (keycloakServer != null) keycloakServer.close();
        }
    }

    @Test
    void anAdministratorReadsAndChangesUsersRolesAndOrganisations() throws Exception {
        UserSession admin = signIn();
        // The signed-in kcadmin holds just bpcadmin, and the admin calls below run under that
        // role.
        assertEquals(Set.of("bpcadmin"), names(admin.getRoles()));

        assertEquals(Set.of("kcadmin", "jdoe", "mmuster"), keycloak.getUsers(admin, REQUEST).stream().map(User::getUserName).collect(Collectors.toSet()));
        // The lookup by JDoe finds the user jdoe, so user names are matched without regard to case
        // here.
        assertEquals("Doe", keycloak.getUser(admin, REQUEST, "JDoe").getLastName());
        assertEquals(Set.of("bpcadmin", "user", "sales-user", "LOGGERS_ADMIN", "OPENSEARCH_ADMIN"), names(keycloak.getRoles(admin, REQUEST)));
        assertEquals(Set.of("sales", "emea", "support"), names(keycloak.getOrganisations(admin, REQUEST)));
        assertEquals(Set.of("emea"), names(keycloak.getUserOrganisations(admin, REQUEST, "jdoe")));
        assertEquals(Set.of("user", "sales-user", "LOGGERS_ADMIN"), names(keycloak.getUserRoles(admin, REQUEST, "jdoe")));

        // The user is created, renamed and given a new password in that order. The asserts then
        // read the server's record directly, so they check what actually reached the server rather
        // than what the provider returns.
        keycloak.addUser(admin, REQUEST, UserFactory.getUser("tkc-new", "tkc-new", "Erika", "Muster", "erika@example.com"), "first");
        keycloak.updateUser(admin, REQUEST, UserFactory.getUser("tkc-new", "tkc-new", "Erika", "Mustermann", "erika@example.com"));
        keycloak.updateUserPassword(admin, REQUEST, "tkc-new", "second");
        assertEquals("Mustermann", keycloakServer.user("tkc-new").lastName);
        assertEquals("second", keycloakServer.user("tkc-new").password);
        // Deleting leaves only the three seeded users, which the getUsers counts of 3 in the other
        // tests rely on.
        keycloak.deleteUser(admin, REQUEST, "tkc-new");
        assertNull(keycloakServer.user("tkc-new"));
    }

    @Test
    void refusedCallsPagingOwnAccountAndLogout() throws Exception {
        UserSession admin = signIn();
        // An unknown user name is reported as UserNotFoundException rather than as a general
        // IdentityManagerException.
        assertThrows(UserNotFoundException.class, () -> keycloak.deleteUser(admin, REQUEST, "nobody"));
        IdentityManagerException taken = assertThrows(IdentityManagerException.class,
                () -> keycloak.addUser(admin, REQUEST, UserFactory.getUser("jdoe", "jdoe", "J", "D", "other@example.com"), "x"));
        // Adding an existing user name makes the server answer 409, and the provider carries that
        // status in the exception details.
        assertTrue(String.valueOf(taken.getDetails()).contains("409"), String.valueOf(taken.getDetails()));

        // With a page limit of 2, the third user is only found on a second page. The property is
        // cleared in finally so that other tests fetch with the default.
        System.setProperty("bpc.fetch.all.keycloak.users.limit", "2");
        try {
            assertEquals(3, keycloak.getUsers(admin, REQUEST).size(), "pages of 2 and 1");
        } finally {
            System.clearProperty("bpc.fetch.all.keycloak.users.limit");
        }

        // The language is stored as the locale attribute of the account, and only the session's
        // own account may be changed.
        keycloak.updateUserLanguage(admin, REQUEST, "kcadmin", "de");
        assertEquals(List.of("de"), keycloakServer.user("kcadmin").attributes.get("locale"));
        assertThrows(IdentityManagerException.class, () -> keycloak.updateUserLanguage(admin, REQUEST, "jdoe", "de"), "only the own account");

        // The X-BPC-Language header of the request decides the oidc_login_lang value of the
        // signed-out target.
        URI logout = keycloak.createLogoutURI(admin, ServletRequests.get(BASE_URL + "loggers/all", Map.of("X-BPC-Language", "de")));
        assertEquals(BASE_URL + "signed-out?oidc_login_lang=de", IdentityProviderSwitch.authorize(logout));
        // Following the logout URI ends the session on the server, so calls with the session
        // afterwards are refused.
        assertThrows(IdentityManagerException.class, () -> keycloak.getUsers(admin, REQUEST), "the token of the ended session");
    }

    @Test
    void anApiKeyAdministratorGetsInAgainOnceTheClientTokenRefreshWorksAgain() throws Exception {
        // An API key session brings no user token, so getUsers must use the provider's client
        // token. The session's 60 seconds outlast both sleeps.
        UserSession apiKey = new APIKeySession("tkc-api-key", "tkc-api-key", new Date(System.currentTimeMillis() + 60_000), Set.of(),
                Set.of(RolesFactory.getRole("bpcadmin")), Set.of());
        keycloakServer.refuseClientCredentials = true;
        Thread.sleep(7000); // a refresh fails, the last client token expires
        keycloakServer.refuseClientCredentials = false;
        // Six more seconds leave room for at least one refresh in the 5 second cycle to succeed
        // before the call.
        Thread.sleep(6000);
        assertEquals(3, keycloak.getUsers(apiKey, REQUEST).size());
    }

    /** The fixed test user of the stand-in signs in through the authorization endpoint. */
    private static UserSession signIn() throws Exception {
        // The login context supplies the authorization URI and the auth state cookie. authorize
        // follows the URI and returns the callback URL, which is checked together with the cookie
        // value to finish the sign-in.
        UserFlowLoginContext login = keycloak.createAuthenticationRequestContext(BASE_URL + "loggers/all");
        return keycloak.checkAuthenticationResponse(URI.create(IdentityProviderSwitch.authorize(login.redirectUri())),
                login.authStateCookie().getValue());
    }

    private static Set<String> names(Collection<?> rolesOrOrganisations) {
        // Each item is read as a Role if it is one and otherwise cast to Organisation, so any
        // other element type throws ClassCastException.
        return rolesOrOrganisations.stream().map(item -> item instanceof Role role ? role.getName() : ((Organisation) item).getName())
                .collect(Collectors.toSet());
    }
}
