package de.solnotor.bpc.api.auth;

/**
 * A user as the identity managers list, add and update it. Instances are created by the core's
 * UserFactory.
 */
public interface User {

    /**
     * An identifier separate from the login name returned by getUserName.
     */
    String getId();

    /**
     * The login name of the user.
     */
    String getUserName();

    String getFirstName();

    String getLastName();

    String getEmail();
}
