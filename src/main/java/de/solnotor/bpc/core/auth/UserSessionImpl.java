/*
 * Holds a session's identity, expiry and fixed sets of active and inactive organisations, roles
 * and rights, plus two mutable maps of custom data. The constructor copies each given set and the
 * principals map into unmodifiable collections, so later changes to the caller's or builder's
 * collections do not reach the session. The has checks build a fresh organisation, role or right
 * from the name and test set membership, relying on the factories' name-based equality. The
 * builder collects values and passes them to the constructor in one step.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A user session with fixed organisations, roles and rights. Built with
 * {@link UserSessionImplBuilder}; the identity providers' own session classes extend it.
 */
public class UserSessionImpl implements UserSession {

    /**
     * Prefix of the right that allows loading a module, e.g. "loadModule_monitor".
     */
    public static final String LOAD_MODULE_RIGHT_PREFIX = "loadModule_";

    private final String sessionId;
    private final String loginName;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final Date expirationDate;
    private final Set<Organisation> organisations;
    private final Set<InactiveOrganisation> inactiveOrganisations;
    private final Set<Role> roles;
    private final Set<Right> rights;
    /**
     * Principal kind to names, read-only after construction.
     */
    private final Map<String, List<String>> principals;
    // Synchronized maps lock on themselves, so callers can synchronise on the returned map.
    private final Map<String, Object> customData = Collections.synchronizedMap(new HashMap<>());
    /**
     * Kept apart from customData and left out of toString; destroy clears both.
     */
    private final Map<String, Object> sensitiveCustomData = Collections.synchronizedMap(new HashMap<>());

    protected UserSessionImpl(String sessionId, String loginName, String firstName, String lastName, String email,
                              Date expirationDate, Set<Organisation> organisations,
                              Set<InactiveOrganisation> inactiveOrganisations, Set<Role> roles, Set<Right> rights,
                              Map<String, List<String>> principals) {
        this.sessionId = sessionId;
        this.loginName = loginName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.expirationDate = expirationDate;
        this.organisations = copyOf(organisations);
        this.inactiveOrganisations = copyOf(inactiveOrganisations);
        this.roles = copyOf(roles);
        this.rights = copyOf(rights);
        // A null map becomes an empty one; only the map is copied, its lists are the caller's own.
        this.principals = principals == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(principals));
    }

    private static <T> Set<T> copyOf(Set<? extends T> set) {
        // Null becomes an empty set; otherwise the elements go into a new HashSet wrapped
        // read-only, so elements equal by name collapse into one and order is not kept.
        return set == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(set));
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getLoginName() {
        return loginName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public Date getExpirationDate() {
        return expirationDate;
    }

    @Override
    public Set<Organisation> getOrganisations() {
        // Returns the read-only set itself; adding to it throws UnsupportedOperationException.
        return organisations;
    }

    @Override
    public Set<InactiveOrganisation> getInactiveOrganisations() {
        return inactiveOrganisations;
    }

    @Override
    public Set<Role> getRoles() {
        return roles;
    }

    public Set<Right> getRights() {
        return rights;
    }

    /**
     * The names of the principals the session was built from, by kind of principal.
     */
    public Map<String, List<String>> getPrincipals() {
        return principals;
    }

    @Override
    public boolean hasRole(String roleName) {
        // A null roleName builds a role with a null name, which matches only a role whose name is
        // null.
        return roles.contains(RolesFactory.getRole(roleName));
    }

    @Override
    public boolean hasAnyRole(Collection<String> roleNames) {
        // Null and empty collections both yield false; the loop stops at the first match.
        if (roleNames == null) return false;
        for (String roleName : roleNames) {
            if (hasRole(roleName)) return true;
        }
        return false;
    }

    /**
     * Only the active organisations count.
     */
    @Override
    public boolean hasOrganisation(String organisationName) {
        // An inactive organisation of the same name sits in the other set and is not looked at,
        // even though the two compare equal.
        return organisations.contains(OrganisationFactory.getOrganisation(organisationName));
    }

    @Override
    public boolean hasAnyOrganisation(Collection<String> organisationNames) {
        if (organisationNames == null) return false;
        for (String organisationName : organisationNames) {
            if (hasOrganisation(organisationName)) return true;
        }
        return false;
    }

    @Override
    public boolean hasAnyRight(Collection<String> rightNames) {
        if (rightNames == null) return false;
        for (String rightName : rightNames) {
            // Tests the rights set directly, since there is no single-right check here to delegate
            // to.
            if (rights.contains(RightFactory.getRight(rightName))) return true;
        }
        return false;
    }

    @Override
    public boolean hasLoadModuleRight(String moduleId) {
        // Example: moduleId "monitor" looks up the right "loadModule_monitor"; a null moduleId
        // becomes "loadModule_null" through string concatenation.
        return rights.contains(RightFactory.getRight(LOAD_MODULE_RIGHT_PREFIX + moduleId));
    }

    @Override
    public Map<String, Object> getCustomData() {
        // Returns the live map rather than a copy, so writes by any caller are seen by every
        // holder of this session.
        return customData;
    }

    @Override
    public Map<String, Object> getSensitiveCustomData() {
        return sensitiveCustomData;
    }

    @Override
    public void destroy() {
        // Clears only the custom maps; identity, organisations, roles and rights stay readable
        // after destroy.
        customData.clear();
        sensitiveCustomData.clear();
    }

    @Override
    public String toString() {
        // Leaves out the custom data, which may hold tokens.
        return getClass().getSimpleName() + "{loginName=" + loginName + ", expirationDate=" + expirationDate
                + ", organisations=" + organisations + ", inactiveOrganisations=" + inactiveOrganisations
                + ", roles=" + roles + ", rights=" + rights + "}";
    }

    /**
     * Mutable and not synchronized; each with method stores the reference it gets and returns the
     * builder for chaining, and every build makes a new session with its own copies.
     */
    public static class UserSessionImplBuilder {
        private String sessionId;
        private String loginName;
        private String firstName;
        private String lastName;
        private String email;
        private Date expirationDate;
        private Set<Organisation> organisations;
        private Set<InactiveOrganisation> inactiveOrganisations;
        private Set<Role> roles;
        private Set<Right> rights;
        private Map<String, List<String>> principals;

        /**
         * Private, so instances come only from newInstance.
         */
        private UserSessionImplBuilder() {
        }

        public static UserSessionImplBuilder newInstance() {
            return new UserSessionImplBuilder();
        }

        public UserSessionImplBuilder withSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public UserSessionImplBuilder withLoginName(String loginName) {
            this.loginName = loginName;
            return this;
        }

        public UserSessionImplBuilder withFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public UserSessionImplBuilder withLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public UserSessionImplBuilder withEmail(String email) {
            this.email = email;
            return this;
        }

        public UserSessionImplBuilder withExpirationDate(Date expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        public UserSessionImplBuilder withOrganisations(Set<Organisation> organisations) {
            this.organisations = organisations;
            return this;
        }

        public UserSessionImplBuilder withInactiveOrganisations(Set<InactiveOrganisation> inactiveOrganisations) {
            this.inactiveOrganisations = inactiveOrganisations;
            return this;
        }

        public UserSessionImplBuilder withRoles(Set<Role> roles) {
            this.roles = roles;
            return this;
        }

        public UserSessionImplBuilder withRights(Set<Right> rights) {
            this.rights = rights;
            return this;
        }

        public UserSessionImplBuilder withPrincipals(Map<String, List<String>> principals) {
            this.principals = principals;
            return this;
        }

        public UserSessionImpl build() {
            // Values left unset arrive as null, which the constructor turns into empty sets and an
            // empty principals map, while the plain fields stay null.
            return new UserSessionImpl(sessionId, loginName, firstName, lastName, email, expirationDate,
                    organisations, inactiveOrganisations, roles, rights, principals);
        }
    }
}
