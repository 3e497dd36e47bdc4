/*
 * Holds the credentials and tenant of one sign-in and answers the JAAS name and password callbacks
 * with them. Callers set user name, password and tenant before the login context calls handle; the
 * tenant is only stored here and read back later.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Hands user name and password to the JAAS login modules; the tenant is kept for the session.
 */
public class BpcCallbackHandlerImpl implements BpcCallbackHandler {

    private String username;
    /**
     * Stays null until setPassword is called, and in that case the password callback receives
     * null.
     */
    private char[] password;
    private String tenant;

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // Callbacks are answered in array order; an unknown type ends the loop with an exception,
        // so callbacks after it stay unanswered.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(username);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void setPassword(char[] password) {
        this.password = password;
    }

    @Override
    public String getTenant() {
        return tenant;
    }

    @Override
    public void setTenant(String tenant) {
        this.tenant = tenant;
    }
}
