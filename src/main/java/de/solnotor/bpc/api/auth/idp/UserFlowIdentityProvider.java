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
	 * Creates the Authentication Request context for the given request URL.
	 */
	UserFlowLoginContext createAuthenticationRequestContext(String requestUrl) throws IdentityProviderException;
	/**
	 * Takes the value of the auth state cookie of the context it answers to, so a response is
	 * checked against the request that started it.
	 */
	UserSession checkAuthenticationResponse(URI responseUri, String authStateCookie) throws IdentityProviderException;
    /**
     * Needs the servlet request as well as the session, so the logout URI can depend on the
     * incoming request.
     */
    URI createLogoutURI(UserSession userSession, HttpServletRequest request) throws IdentityProviderException;
	/**
	 * Maps the URL of the incoming request to the URI the user is sent to once authentication
	 * has finished.
	 */
	URI getPostAuthenticationRedirectUri(String requestUrl);

}
