/*
 * Builds Role values compared only by name, which lets a session answer a role check by building a
 * new role from the name and testing set membership.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Role;

import java.util.Objects;

/**
 * Creates {@link Role} instances; roles with the same name are equal.
 */
public final class RolesFactory {

    private RolesFactory() {
    }

    public static Role getRole(String name) {
        return new RoleImpl(name);
    }

    private static class RoleImpl implements Role {
        private final String name;

        RoleImpl(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Any Role implementation with an equal name counts as equal; Objects.equals makes a
            // null name match only a null name.
            if (!(o instanceof Role)) return false;
            return Objects.equals(name, ((Role) o).getName());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
