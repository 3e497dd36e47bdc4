/*
 * Checks a user name and password taken from the callback handler against the JDBC backing engine.
 * On success it collects a user principal and the engine's role and group principals in the base
 * class's principal set. A new engine is built on every login, and the success flag is set only
 * after all principals are gathered.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.AbstractKarafLoginModule;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The login module of the "jdbc" JAAS realm: checks the password against the user table through
 * the realm's {@link JDBCBackingEngine} and gives the subject the user's roles (those of its
 * "_g_:" groups included) and groups.
 */
public class JDBCLoginModule extends AbstractKarafLoginModule {

    private static final Logger LOGGER = LogManager.getLogger(JDBCLoginModule.class);

    /**
     * The shared state map is not passed on; only the subject, the handler and the options reach
     * the base class, and those options later feed the engine build.
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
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
        // The name goes into the base class's user field before the null check, so the field is
        // set even when the login fails here.
        user = nameCallback.getName();
        char[] password = passwordCallback.getPassword();
        if (user == null || password == null) throw new FailedLoginException("Username and password are required");

        try {
            // Building on every call means a changed data source setting applies from the next
            // login; a missing data source arrives as IllegalStateException and is handled by the
            // catch below.
            JDBCBackingEngine backingEngine = new JDBCBackingEngineFactory().build(options);
            if (!backingEngine.checkPassword(user, new String(password))) {
                // FailedLoginException is not a RuntimeException, so it skips the catch block and
                // reaches the caller unchanged; the flag decides whether the message names the
                // user.
                throw new FailedLoginException(detailedLoginExcepion ? "Password for user " + user + " does not match" : "login failed");
            }
            UserPrincipal userPrincipal = new UserPrincipal(user);
            principals.add(userPrincipal);
            for (RolePrincipal rolePrincipal : backingEngine.listRoles(userPrincipal)) {
                principals.add(rolePrincipal);
            }
            for (GroupPrincipal groupPrincipal : backingEngine.listGroups(userPrincipal)) {
                principals.add(groupPrincipal);
            }
        } catch (RuntimeException ex) {
            // Runtime failures from the engine build or its queries are logged with their stack
            // trace, then rethrown as a plain LoginException that carries only the message.
            LOGGER.error("Login of user '{}' failed", user, ex);
            throw new LoginException("Login failed: " + ex.getMessage());
        }
        // Reached only when nothing above threw, so a failed login never sets the flag.
        succeeded = true;
        return true;
    }
}
