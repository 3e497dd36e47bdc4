package de.solnotor.bpc.core.auth.jaas.inubit;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/**
 * The session the remote identity server opened for the signed-in subject; its name is the
 * server's session id, which the session of the sign-in keeps so the server can check it later.
 */
public class InubitSessionPrincipal implements Principal, Serializable {

    /**
     * Serializable so the principal can travel with a serialized subject.
     */
    private static final long serialVersionUID = 1L;

    private final String name;

    public InubitSessionPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Equal by name only, so the subject holds one principal per server session id. A null
        // argument is never equal.
        return o instanceof InubitSessionPrincipal && Objects.equals(name, ((InubitSessionPrincipal) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
