package de.solnotor.bpc.api.auth;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * The session of a signed-in user, issued by an identity provider.
 */
public interface UserSession {

    /**
     * The id that IdentityProvider.logout takes to end this session.
     */
    String getSessionId();

    String getLoginName();

    /**
     * The session is no longer valid from this point in time on.
     */
    Date getExpirationDate();

    /**
     * The active organisations of the session.
     */
    Set<Organisation> getOrganisations();

    /**
     * Organisations of the user that are not active in this session.
     */
    Set<InactiveOrganisation> getInactiveOrganisations();

    Set<Role> getRoles();

    /**
     * Role checks take names, so they rely on roles being equal by name.
     */
    boolean hasRole(String roleName);

    boolean hasAnyRole(Collection<String> roleNames);

    boolean hasOrganisation(String organisationName);

    /**
     * True when at least one of the named organisations is active in this session.
     */
    boolean hasAnyOrganisation(Collection<String> organisationNames);

    boolean hasAnyRight(Collection<String> rightNames);

    /**
     * Whether the user may load the module with the given id.
     */
    boolean hasLoadModuleRight(String moduleId);

    /**
     * Data that may be handed to the client.
     */
    Map<String, Object> getCustomData();

    /**
     * Data that stays on the server, e.g. tokens. Callers synchronise on the returned map.
     */
    Map<String, Object> getSensitiveCustomData();

    /**
     * Ends the session and releases what it holds.
     */
    void destroy();
}
