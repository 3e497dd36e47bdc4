package de.solnotor.bpc.api.auth;

/**
 * An organisation (tenant, group) a user belongs to. Instances are created by the core's
 * OrganisationFactory.
 * <p>
 * Organisations are equal when their names are equal, also across {@link InactiveOrganisation}:
 * the identity providers put both into one set and look an organisation up in the inactive ones.
 */
public interface Organisation {

    /**
     * The value that equality and the lookups among inactive organisations rest on.
     */
    String getName();
}
