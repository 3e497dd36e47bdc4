package de.solnotor.bpc.api.auth.jaas;

import javax.security.auth.callback.CallbackHandler;

/**
 * JAAS callback handler carrying the credentials and the tenant of a login.
 */
public interface BpcCallbackHandler extends CallbackHandler {

    String getUsername();

    void setUsername(String username);

    /**
     * A char array rather than a string, so it can be cleared after use.
     */
    void setPassword(char[] password);

    /**
     * The tenant (organisation) the user signs in to; null or empty for none.
     */
    String getTenant();

    void setTenant(String tenant);
}
