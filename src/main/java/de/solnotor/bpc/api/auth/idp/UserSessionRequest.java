package de.solnotor.bpc.api.auth.idp;

/**
 * A request for a user session handed to {@link IdentityProvider#requestUserSession(UserSessionRequest)}.
 * Providers check for the kind of request they support (e.g. an HTTP request).
 */
public interface UserSessionRequest {
}
