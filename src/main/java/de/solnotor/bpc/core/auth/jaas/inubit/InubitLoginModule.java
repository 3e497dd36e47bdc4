/*
 * Signs a user in at the remote identity server as a JAAS login module. The login step gets name
 * and password through the callback handler, posts them as a form to the server of the current
 * identity provider and reads the JSON answer into a LoginResponse. The answer's user name,
 * session id, groups, roles and rights then become principals; any refusal or transport error ends
 * the login with a LoginException before a principal is added.
 */
package de.solnotor.bpc.core.auth.jaas.inubit;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.jaas.RightPrincipal;
import de.solnotor.bpc.core.auth.jaas.inubit.response.LoginResponse;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.AbstractKarafLoginModule;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The login module of the "inubit" JAAS realm: signs the user in at the remote identity server
 * (action "login", answered like "getSession") and gives the subject the server's session, the
 * user's groups, roles and rights.
 */
public class InubitLoginModule extends AbstractKarafLoginModule {

    private static final Logger LOGGER = LogManager.getLogger(InubitLoginModule.class);

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        // Only the options go to the superclass; the shared state map is not used.
        super.initialize(subject, callbackHandler, options);
    }

    @Override
    public boolean login() throws LoginException {
        NameCallback nameCallback = new NameCallback("Username: ");
        PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
        try {
            callbackHandler.handle(new Callback[] { nameCallback, passwordCallback });
        } catch (IOException | UnsupportedCallbackException ex) {
            throw new LoginException(ex.getMessage());
        }
        // The superclass field holds the typed name, while the user principal below takes the name
        // the server returns, which may differ.
        user = nameCallback.getName();
        char[] password = passwordCallback.getPassword();
        if (user == null || password == null) throw new FailedLoginException("Username and password are required");

        // Throws on any failure, so the principals below are added only after the server accepted
        // the user.
        LoginResponse loginResponse = login(user, new String(password));
        principals.add(new UserPrincipal(loginResponse.getUserName()));
        // Carries the server's session id, which a JaasSession built from this subject takes as
        // its own session id.
        principals.add(new InubitSessionPrincipal(loginResponse.getSessionId()));
        addPrincipals(loginResponse.getGroups(), GroupPrincipal::new);
        addPrincipals(loginResponse.getRoles(), RolePrincipal::new);
        addPrincipals(loginResponse.getRights(), RightPrincipal::new);
        succeeded = true;
        return true;
    }

    private LoginResponse login(String userName, String password) throws LoginException {
        Client client = null;
        try {
            IdentityProviderConfiguration idpConfiguration = CoreModule.getCurrentIdentityProviderConfiguration(bundleContext);
            // The provider name is appended by hand as the first query parameter; UriBuilder then
            // adds the rest, e.g. base?provider=x&action=login&interfaceVersion=2.0.0.
            URI endpoint = new URI(idpConfiguration.getInubitUrl() + "?provider=" + idpConfiguration.getIdentityProviderName());
            client = RestWebServiceClientFactory.newClient(false);
            Response response = client
                    .register(JacksonJsonProvider.class)
                    .target(UriBuilder.fromUri(endpoint).queryParam("action", "login").queryParam("interfaceVersion", "2.0.0"))
                    .request("application/json")
                    .post(Entity.form(new Form("user", userName).param("password", password)));
            // Only HTTP 200 counts as success; any other status, e.g. 401, fails the login, and
            // the message names user and status only when detailed login exceptions are on.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new FailedLoginException(detailedLoginExcepion ? "The identity server refused user " + userName + " (HTTP " + response.getStatus() + ")" : "login failed");
            }
            return response.readEntity(LoginResponse.class);
        } catch (LoginException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Login of user '{}' at the identity server failed", userName, ex);
            throw new LoginException("Login failed: " + ex.getMessage());
        } finally {
            if (client != null) client.close();
        }
    }

    private void addPrincipals(List<String> names, Function<String, ? extends Principal> principalFactory) {
        // A list the server leaves out stays null and simply adds nothing.
        if (names != null) {
            for (String name : names) {
                principals.add(principalFactory.apply(name));
            }
        }
    }
}
