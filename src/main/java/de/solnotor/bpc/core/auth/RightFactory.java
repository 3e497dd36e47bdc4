/*
 * Builds Right values whose equality and hash code rest on the name alone, so a right made fresh
 * from a name is found in a set of rights made elsewhere, for example when a session checks
 * whether it holds a right.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.core.auth.jaas.RightPrincipal;

import java.util.Objects;

/**
 * Creates {@link Right} instances; rights with the same name are equal.
 */
public final class RightFactory {

    private RightFactory() {
    }

    public static Right getRight(String name) {
        return new RightImpl(name);
    }

    /**
     * Keeps only the principal's name; a null principal throws NullPointerException on the getName
     * call.
     */
    public static Right getRight(RightPrincipal rightPrincipal) {
        return getRight(rightPrincipal.getName());
    }

    private static class RightImpl implements Right {
        private final String name;

        RightImpl(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Any Right implementation with the same name is equal, and a null name matches only
            // another null name.
            if (!(o instanceof Right)) return false;
            return Objects.equals(name, ((Right) o).getName());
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
