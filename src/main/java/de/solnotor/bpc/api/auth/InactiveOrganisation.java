package de.solnotor.bpc.api.auth;

/**
 * An organisation the user belongs to that is not the active one of the session. Equal to the
 * {@link Organisation} of the same name.
 */
public interface InactiveOrganisation extends Organisation {
}
