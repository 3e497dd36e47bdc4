package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;

/**
 * Creates {@link Organisation} and {@link InactiveOrganisation} instances. Both are equal when
 * their names are equal, so an inactive organisation matches the active one of the same name.
 */
public final class OrganisationFactory {

    /**
     * The organisation every user of an identity provider without own organisations belongs to.
     */
    public static final String DEFAULT_ORGANISATION_NAME = "default";

    private OrganisationFactory() {
    }

    public static Organisation getOrganisation(String name) {
        return new OrganisationImpl(name);
    }

    public static InactiveOrganisation getInactiveOrganisation(String name) {
        return new InactiveOrganisationImpl(name);
    }

    /**
     * Each call returns a new instance, which is equal to every organisation named "default".
     */
    public static Organisation getDefaultOrganisation() {
        return getOrganisation(DEFAULT_ORGANISATION_NAME);
    }

    private static class OrganisationImpl implements Organisation {
        private final String name;

        OrganisationImpl(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Compares with any Organisation by name, not only instances from this factory. Two
            // null names are equal.
            if (!(o instanceof Organisation)) return false;
            String otherName = ((Organisation) o).getName();
            return name == null ? otherName == null : name.equals(otherName);
        }

        @Override
        public int hashCode() {
            // Hashes the name only, which keeps it consistent with equals.
            return name == null ? 0 : name.hashCode();
        }

        @Override
        public String toString() {
            // Returns null when the name is null.
            return name;
        }
    }

    /**
     * Inherits equals and hashCode, so in a set of organisations an inactive organisation and the
     * active one of the same name count as one element.
     */
    private static class InactiveOrganisationImpl extends OrganisationImpl implements InactiveOrganisation {
        InactiveOrganisationImpl(String name) {
            super(name);
        }
    }
}
