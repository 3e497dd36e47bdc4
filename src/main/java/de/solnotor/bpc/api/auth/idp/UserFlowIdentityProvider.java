package de.solnotor.bpc.api.auth.idp;

import de.solnotor.bpc.api.auth.UserFlowLoginContext;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.IdentityProviderException;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * Handle User-Flows with the Identity Provider
 */
public interface UserFlowIdentityProvider extends IdentityProvider {

	/**
	 * Creates the Authentication Request context for the given redirect id.
	 */
	UserFlowLoginContext createAuthenticationRequestContext(String redirectId) throws IdentityProviderException;
	/**
	 * Takes the same redirect id as the context it answers to, so a response is checked against
	 * the request that started it.
	 */
	UserSession checkAuthenticationResponse(URI redirectUri, String redirectId) throws IdentityProviderException;
    /**
     * Needs the servlet request as well as the session, so the logout URI can depend on the
     * incoming request.
     */
    URI createLogoutURI(UserSession userSession, HttpServletRequest request) throws IdentityProviderException;
	/**
	 * Maps an identity provider context string to the URI the user is sent to once authentication
	 * has finished.
	 */
	URI getPostAuthenticationRedirectUri(String idpContext);

}
