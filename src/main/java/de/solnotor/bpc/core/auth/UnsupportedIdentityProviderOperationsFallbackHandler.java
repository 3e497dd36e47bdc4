/*
 * Resolves a user's organisations, roles and rights from an IdentityProviderMappings instance and
 * records per-user additions and deletions in that same instance. Reads go through resolve, which
 * takes the user's direct assignments and then expands every name found until a pass adds nothing
 * new; the factories turn the names into objects. Every public method is synchronized on the
 * handler because the mappings keep plain hash maps and lists that writes change in place.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static de.solnotor.bpc.core.auth.IdentityProviderMappings.ASSIGNED_ORGANISATIONS;
import static de.solnotor.bpc.core.auth.IdentityProviderMappings.ASSIGNED_RIGHTS;
import static de.solnotor.bpc.core.auth.IdentityProviderMappings.ASSIGNED_ROLES;
import static de.solnotor.bpc.core.auth.IdentityProviderMappings.ORGANISATIONS;
import static de.solnotor.bpc.core.auth.IdentityProviderMappings.RIGHTS;
import static de.solnotor.bpc.core.auth.IdentityProviderMappings.ROLES;
import static de.solnotor.bpc.core.auth.IdentityProviderMappings.USERS;

/**
 * Answers for the identity provider what it cannot store itself (organisations, roles and
 * rights of users) from the identity provider mappings. Users get what their entry under
 * "users" assigns, plus what the entries of the organisations, roles and rights they get that
 * way assign, followed until nothing new is added. Changes are kept in memory only; they last
 * until the identity provider is rebuilt from its settings.
 */
public class UnsupportedIdentityProviderOperationsFallbackHandler {

    private static final Logger LOGGER = LogManager.getLogger(UnsupportedIdentityProviderOperationsFallbackHandler.class);

    private final IdentityProviderMappings mappings;

    /**
     * @param mappings the mappings to answer from; null means no mappings
     */
    public UnsupportedIdentityProviderOperationsFallbackHandler(IdentityProviderMappings mappings) {
        // Null is replaced by empty mappings so later calls need no null checks; assignments then
        // start from nothing.
        this.mappings = mappings == null ? new IdentityProviderMappings(null) : mappings;
    }

    public synchronized Set<Organisation> getOrganisations() {
        // Gives the names listed under "organisations" plus every organisation assigned by any
        // entry of any section, so one that appears only as an assignment is still reported.
        return convert(mappings.getAllNames(ORGANISATIONS, ASSIGNED_ORGANISATIONS), OrganisationFactory::getOrganisation);
    }

    public synchronized Set<Role> getRoles() {
        return convert(mappings.getAllNames(ROLES, ASSIGNED_ROLES), RolesFactory::getRole);
    }

    public synchronized Set<Right> getRights() {
        return convert(mappings.getAllNames(RIGHTS, ASSIGNED_RIGHTS), RightFactory::getRight);
    }

    public synchronized Set<Organisation> getUserOrganisations(String userName) {
        return convert(resolve(userName).organisations(), OrganisationFactory::getOrganisation);
    }

    public synchronized Set<Role> getUserRoles(String userName) {
        return convert(resolve(userName).roles(), RolesFactory::getRole);
    }

    public synchronized Set<Right> getUserRights(String userName) {
        return convert(resolve(userName).rights(), RightFactory::getRight);
    }

    public synchronized void addOrganisation(String userName, String organisationName) {
        LOGGER.info("addOrganisation userName={}, organisationName={}", userName, organisationName);
        // Changes only the user's own entry, creating it when missing; assign ignores a name the
        // user already has.
        mappings.assign(USERS, userName, ASSIGNED_ORGANISATIONS, organisationName);
    }

    public synchronized void addRole(String userName, String roleName) {
        LOGGER.info("addRole userName={}, roleName={}", userName, roleName);
        mappings.assign(USERS, userName, ASSIGNED_ROLES, roleName);
    }

    public synchronized void addRight(String userName, String rightName) {
        LOGGER.info("addRight userName={}, rightName={}", userName, rightName);
        mappings.assign(USERS, userName, ASSIGNED_RIGHTS, rightName);
    }

    public synchronized void deleteOrganisation(String userName, String organisationName) {
        LOGGER.info("deleteOrganisation userName={}, organisationName={}", userName, organisationName);
        // Removes only a direct assignment; an organisation the user also gets through a role or
        // another entry still appears in the resolved result. Unknown users or names change
        // nothing.
        mappings.unassign(USERS, userName, ASSIGNED_ORGANISATIONS, organisationName);
    }

    public synchronized void deleteRole(String userName, String roleName) {
        LOGGER.info("deleteRole userName={}, roleName={}", userName, roleName);
        mappings.unassign(USERS, userName, ASSIGNED_ROLES, roleName);
    }

    public synchronized void deleteRight(String userName, String rightName) {
        LOGGER.info("deleteRight userName={}, rightName={}", userName, rightName);
        mappings.unassign(USERS, userName, ASSIGNED_RIGHTS, rightName);
    }

    private record Resolved(Set<String> organisations, Set<String> roles, Set<String> rights) {
    }

    /**
     * Example: the user entry assigns organisation sales and role viewer, sales assigns right r1
     * and viewer right r2; the first pass expands sales, viewer, r1 and r2, the second finds all
     * seen and ends. A user without an entry, null included, gets empty sets after one pass.
     */
    private Resolved resolve(String userName) {
        Set<String> organisations = new LinkedHashSet<>();
        Set<String> roles = new LinkedHashSet<>();
        Set<String> rights = new LinkedHashSet<>();
        addAssigned(USERS, userName, organisations, roles, rights);

        Set<String> seenOrganisations = new HashSet<>();
        Set<String> seenRoles = new HashSet<>();
        Set<String> seenRights = new HashSet<>();
        boolean changed = true;
        while (changed) {
            changed = false;
            // Walks a copy because addAssigned may add to this set, which would otherwise throw
            // ConcurrentModificationException; names added now are expanded in the next pass.
            for (String organisation : new LinkedHashSet<>(organisations)) {
                // Each name expands at most once, so cycles such as a role assigning an
                // organisation that assigns the same role still end.
                if (seenOrganisations.add(organisation)) {
                    addAssigned(ORGANISATIONS, organisation, organisations, roles, rights);
                    changed = true;
                }
            }
            for (String role : new LinkedHashSet<>(roles)) {
                if (seenRoles.add(role)) {
                    addAssigned(ROLES, role, organisations, roles, rights);
                    changed = true;
                }
            }
            for (String right : new LinkedHashSet<>(rights)) {
                if (seenRights.add(right)) {
                    addAssigned(RIGHTS, right, organisations, roles, rights);
                    changed = true;
                }
            }
        }
        return new Resolved(organisations, roles, rights);
    }

    private void addAssigned(String topLevelKey, String name, Set<String> organisations, Set<String> roles, Set<String> rights) {
        organisations.addAll(mappings.getAssigned(topLevelKey, name, ASSIGNED_ORGANISATIONS));
        roles.addAll(mappings.getAssigned(topLevelKey, name, ASSIGNED_ROLES));
        rights.addAll(mappings.getAssigned(topLevelKey, name, ASSIGNED_RIGHTS));
    }

    /**
     * Returns a plain HashSet, so the insertion order kept by resolve and getAllNames is not
     * preserved.
     */
    private static <T> Set<T> convert(Set<String> names, Function<String, T> factory) {
        Set<T> result = new HashSet<>();
        for (String name : names) {
            result.add(factory.apply(name));
        }
        return result;
    }
}
