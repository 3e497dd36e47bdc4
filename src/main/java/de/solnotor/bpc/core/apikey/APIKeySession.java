package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.core.auth.UserSessionImpl;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * The session of a request signed in with an API key rather than by a user. It holds the
 * roles, organisations and rights granted to the key; identity providers may add their own
 * credentials to its sensitive custom data (e.g. a client access token).
 */
public class APIKeySession extends UserSessionImpl {

    /**
     * @param sessionId      id of the session
     * @param loginName      the name the key acts under
     * @param expirationDate the session is no longer valid from then on
     */
    public APIKeySession(String sessionId, String loginName, Date expirationDate, Set<Organisation> organisations,
                         Set<Role> roles, Set<Right> rights) {
        // An API key has no first name, last name or email and never has inactive organisations.
        // The superclass copies the organisation, role and right sets, so later changes to the
        // sets passed in do not reach the session.
        super(sessionId, loginName, null, null, null, expirationDate, organisations,
                Collections.<InactiveOrganisation>emptySet(), roles, rights, new HashMap<>());
    }
}
