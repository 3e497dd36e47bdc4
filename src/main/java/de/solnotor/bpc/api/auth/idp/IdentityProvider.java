package de.solnotor.bpc.api.auth.idp;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.IdentityProviderException;

/**
 * Signs users in and keeps their sessions valid.
 */
public interface IdentityProvider {

    /**
     * Releases what the provider holds; it is not used afterwards.
     */
    void destroy();

    /**
     * Whether the given session was issued by this provider.
     */
    boolean isOwner(UserSession userSession);

    /**
     * @return the session when it is still valid, otherwise null
     */
    UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds) throws IdentityProviderException;

    /**
     * Signs in with explicit credentials; the tenant picks the organisation to sign in to.
     */
    UserSession login(String tenant, String username, String password) throws IdentityProviderException;

    /**
     * Signs in with what the JAAS callback handler carries, including its tenant.
     */
    UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException;

    /**
     * Switches the session to another tenant (organisation).
     */
    UserSession updateSession(UserSession oldSession, String newTenant) throws IdentityProviderException;

    /**
     * Takes the id from UserSession.getSessionId rather than the session itself.
     */
    void logout(String sessionId) throws IdentityProviderException;

    /**
     * Tells whether this provider supports updateUserPassword.
     */
    boolean canUpdateUserPasswords() throws IdentityProviderException;

    void updateUserPassword(String userName, String oldPassword, String newPassword) throws IdentityProviderException;

    /**
     * @return the session the request carries or signs in with, or null
     */
    UserSession requestUserSession(UserSessionRequest userSessionRequest) throws IdentityProviderException;
}
