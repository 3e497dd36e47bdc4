package de.solnotor.bpc.api.auth;

/**
 * A role of a user. Instances are created by the core's RolesFactory; roles with the same name are
 * equal.
 */
public interface Role {

    /**
     * Role checks such as UserSession.hasRole take this name, not a Role.
     */
    String getName();
}
