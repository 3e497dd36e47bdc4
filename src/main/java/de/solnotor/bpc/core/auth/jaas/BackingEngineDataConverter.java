package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.UserNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;

/**
 * Reads users, organisations (Karaf groups) and roles through the plain Karaf
 * {@link BackingEngine} methods. Users only carry their name.
 */
public final class BackingEngineDataConverter {

    /**
     * Static helpers only; not meant to be instantiated.
     */
    private BackingEngineDataConverter() {
    }

    /**
     * @return the user, or null when the engine does not know it
     */
    public static User getUser(BackingEngine backingEngine, String userId) {
        // An unknown user gives null here. Only the name is carried over into the User.
        UserPrincipal userPrincipal = backingEngine.lookupUser(userId);
        return userPrincipal == null ? null : UserFactory.getUser(userPrincipal.getName());
    }

    public static List<User> getUsers(BackingEngine backingEngine) {
        List<User> users = new ArrayList<>();
        for (UserPrincipal userPrincipal : backingEngine.listUsers()) {
            users.add(UserFactory.getUser(userPrincipal.getName()));
        }
        return users;
    }

    public static Set<Organisation> getOrganisations(BackingEngine backingEngine) {
        Set<Organisation> organisations = new HashSet<>();
        // listGroups() maps each group to its roles; only the keys (the groups) matter here.
        for (GroupPrincipal groupPrincipal : backingEngine.listGroups().keySet()) {
            organisations.add(OrganisationFactory.getOrganisation(groupPrincipal.getName()));
        }
        return organisations;
    }

    /**
     * All roles the engine knows: the roles of every user and of every group.
     */
    public static Set<Role> getRoles(BackingEngine backingEngine) {
        // The roles of all users and groups go into one set, so a role shared by several of them
        // is not repeated.
        Set<Role> roles = new HashSet<>();
        for (UserPrincipal userPrincipal : backingEngine.listUsers()) {
            roles.addAll(asRoles(backingEngine.listRoles(userPrincipal)));
        }
        for (GroupPrincipal groupPrincipal : backingEngine.listGroups().keySet()) {
            roles.addAll(asRoles(backingEngine.listRoles(groupPrincipal)));
        }
        return roles;
    }

    public static Set<Role> asRoles(Collection<RolePrincipal> rolePrincipals) {
        Set<Role> roles = new HashSet<>();
        // A null collection yields an empty set, so callers never get null.
        if (rolePrincipals != null) {
            for (RolePrincipal rolePrincipal : rolePrincipals) {
                roles.add(RolesFactory.getRole(rolePrincipal.getName()));
            }
        }
        return roles;
    }

    /**
     * @param checkUserExists look the user up first and fail for an unknown user; needed for
     *                        engines (like Karaf's properties engine) that do not cope with
     *                        unknown users themselves
     * @throws UserNotFoundException when checkUserExists is set and the user is unknown
     */
    public static Set<Organisation> getUserOrganisations(BackingEngine backingEngine, String userId, boolean checkUserExists) throws UserNotFoundException {
        UserPrincipal userPrincipal = getUserPrincipal(backingEngine, userId, checkUserExists);
        Set<Organisation> organisations = new HashSet<>();
        // The principal carries only the id, so the engine matches the user by name.
        for (GroupPrincipal groupPrincipal : backingEngine.listGroups(userPrincipal)) {
            organisations.add(OrganisationFactory.getOrganisation(groupPrincipal.getName()));
        }
        return organisations;
    }

    /**
     * The roles of the user, including those it has through its groups as far as the engine
     * resolves them.
     *
     * @param checkUserExists see {@link #getUserOrganisations(BackingEngine, String, boolean)}
     * @throws UserNotFoundException when checkUserExists is set and the user is unknown
     */
    public static Set<Role> getUserRoles(BackingEngine backingEngine, String userId, boolean checkUserExists) throws UserNotFoundException {
        UserPrincipal userPrincipal = getUserPrincipal(backingEngine, userId, checkUserExists);
        return asRoles(backingEngine.listRoles(userPrincipal));
    }

    private static UserPrincipal getUserPrincipal(BackingEngine backingEngine, String userId, boolean checkUserExists) throws UserNotFoundException {
        // Without the check, an unknown user still gets a principal and the engine decides what
        // happens. With it, the caller gets an explicit UserNotFoundException.
        if (checkUserExists && backingEngine.lookupUser(userId) == null) throw new UserNotFoundException(userId);
        // A fresh principal built from the id, not the looked-up one; the engine's list methods
        // only need the name.
        return new UserPrincipal(userId);
    }
}
