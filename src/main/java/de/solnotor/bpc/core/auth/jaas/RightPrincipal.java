package de.solnotor.bpc.core.auth.jaas;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/**
 * A right of the signed-in user in the JAAS subject, next to Karaf's user, role and group
 * principals. Equal to the right principal of the same name.
 */
public class RightPrincipal implements Principal, Serializable {

    /**
     * Serializable so the principal can travel with a serialized subject.
     */
    private static final long serialVersionUID = 1L;

    private final String name;

    public RightPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RightPrincipal)) return false;
        // Equal by name only, so a subject's principal set keeps one principal per right name. Two
        // null names are equal.
        return Objects.equals(name, ((RightPrincipal) o).name);
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals: hashed by name alone.
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "RightPrincipal[" + name + "]";
    }
}
