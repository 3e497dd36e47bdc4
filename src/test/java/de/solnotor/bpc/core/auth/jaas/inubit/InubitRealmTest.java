/*
 * Switches the program to the inubit JAAS realm, backed by an IdentityServerStandIn on a free
 * local port. It checks sign-in, session handling and read-only identity management against that
 * server. The server starts once for the class with two users: one has an organisation, a role and
 * a right, and the other has only a role and no last name or email. Each test works inside an
 * IdentityProviderSwitch, whose close returns the program to the local provider.
 */
package de.solnotor.bpc.core.auth.jaas.inubit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.Http;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerUnsupportedOperationException;
import de.solnotor.bpc.core.CoreBundleConfigurationImpl;
import de.solnotor.bpc.core.auth.IdentityProviderInstanceType;
import de.solnotor.bpc.core.auth.IdentityProviderSwitch;
import de.solnotor.bpc.core.auth.jaas.JaasProvider;

import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.inubit.IdentityServerStandIn;

/** The "inubit" JAAS realm against the stand-in of the remote identity server. */
class InubitRealmTest {

    /**
     * Shared by all tests of the class; started in identityServer and closed in
     * stopIdentityServer.
     */
    private static IdentityServerStandIn server;
    private static String url;

    @BeforeAll
    static void identityServer() throws Exception {
        int port;
        // Binding port 0 makes the system choose a free port; the socket is closed at once so the
        // server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port + "/identity";
        server = new IdentityServerStandIn(port,
                new IdentityServerStandIn.User("ina", "pw", "Ina", "Roth", "ina@example.com", List.of("sales"), List.of("LOGGERS_ADMIN"), List.of("LOGGERS_LIST_VALID_LEVELS")),
                new IdentityServerStandIn.User("udo", "pw", "Udo", null, null, List.of(), List.of("viewer"), List.of()));
    }

    @AfterAll
    static void stopIdentityServer() {
        server.close();
    }

    private static IdentityProviderSwitch inubitRealm() throws Exception {
        return IdentityProviderSwitch.use(JaasProvider.INUBIT, Map.of(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_INUBIT_URL, url));
    }

    /**
     * Finds the program's session cookie by its default name; orElseThrow fails the test if the
     * sign-in set no such cookie.
     */
    private static String sessionId(Http http) {
        return http.cookies().getCookieStore().getCookies().stream()
                .filter(cookie -> cookie.getName().equals(CoreBundleConfigurationImpl.CORE_CONFIGURATION_COOKIE_NAME_DEFAULT_VALUE))
                .map(HttpCookie::getValue).findFirst().orElseThrow();
    }

    @Test
    void theIdentityServerSignsInAndKeepsTheSession() throws Exception {
        try (IdentityProviderSwitch ignored = inubitRealm()) {
            Http ina = new Http();
            assertEquals(200, ina.signIn("loggers/all", "ina", "pw").statusCode());
            assertEquals(200, ina.get("loggers/all").statusCode(), "the session cookie, checked at the server");
            assertEquals(401, new Http().signIn("loggers/all", "ina", "wrong").statusCode());

            // A session opened at the server signs in by its id alone.
            String serverSession = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "?provider=inubit&action=login"))
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("user=ina&password=pw")).build(),
                    HttpResponse.BodyHandlers.ofString()).body().replaceAll(".*\"sessionId\":\"([^\"]+)\".*", "$1");
            // A fresh client that never signed in carries only the session id the identity server
            // issued, and still gets access.
            Http sso = new Http();
            // The cookie is stored for the loopback host with path "/", so it goes with every
            // request to the program.
            sso.cookies().getCookieStore().add(URI.create("http://127.0.0.1/"), cookie(serverSession));
            assertEquals(200, sso.get("loggers/all").statusCode());

            // Ends the session on the identity server only; the program's next check with the same
            // cookie gives 401.
            server.endSession(sessionId(ina));
            assertEquals(401, ina.get("loggers/all").statusCode(), "ended at the server");
        }
    }

    private static HttpCookie cookie(String value) {
        HttpCookie cookie = new HttpCookie(CoreBundleConfigurationImpl.CORE_CONFIGURATION_COOKIE_NAME_DEFAULT_VALUE, value);
        cookie.setPath("/");
        // Version 0 keeps the cookie in the plain Netscape form, without a quoted value or a
        // version attribute.
        cookie.setVersion(0);
        return cookie;
    }

    @Test
    void usersGroupsRolesAndRightsAreReadFromTheServerOnly() throws Exception {
        try (IdentityProviderSwitch inubit = inubitRealm()) {
            JaasProvider provider = inubit.provider();
            User ina = provider.getUser("ina");
            assertEquals(List.of("ina", "Ina", "Roth", "ina@example.com"), List.of(ina.getId(), ina.getFirstName(), ina.getLastName(), ina.getEmail()));
            // A user the server knows without a last name reads as an empty string, not null.
            assertEquals("", provider.getUser("udo").getLastName());
            // An unknown user gives null rather than an exception.
            assertNull(provider.getUser("nobody"));
            assertEquals(Set.of("ina", "udo"), provider.getUsers().stream().map(User::getId).collect(Collectors.toSet()));
            // Organisations, roles and rights are gathered over all users of the server: "sales"
            // comes from one user, while the two roles come one from each.
            assertEquals(Set.of("sales"), provider.getOrganisations().stream().map(Organisation::getName).collect(Collectors.toSet()));
            assertEquals(Set.of("sales"), provider.getUserOrganisations("ina").stream().map(Organisation::getName).collect(Collectors.toSet()));
            assertEquals(Set.of("LOGGERS_ADMIN", "viewer"), provider.getRoles().stream().map(Role::getName).collect(Collectors.toSet()));
            assertEquals(Set.of("viewer"), provider.getUserRoles("udo").stream().map(Role::getName).collect(Collectors.toSet()));
            assertEquals(Set.of("LOGGERS_LIST_VALID_LEVELS"), provider.getRights().stream().map(Right::getName).collect(Collectors.toSet()));
            assertEquals(Set.of("LOGGERS_LIST_VALID_LEVELS"), provider.getUserRights("ina").stream().map(Right::getName).collect(Collectors.toSet()));

            // Adding, deleting and assigning are refused with
            // IdentityManagerUnsupportedOperationException; for passwords, canUpdateUserPasswords
            // reports false and an update throws IdentityProviderException.
            assertThrows(IdentityManagerUnsupportedOperationException.class, () -> provider.addUser("eve", "pw"));
            assertThrows(IdentityManagerUnsupportedOperationException.class, () -> provider.deleteUser("udo"));
            assertThrows(IdentityManagerUnsupportedOperationException.class, () -> provider.addOrganisationRole("sales", "viewer"));
            assertEquals(false, provider.canUpdateUserPasswords());
            assertThrows(IdentityProviderException.class, () -> provider.updateUserPassword("ina", "pw", "new"));
        }
    }
}
