/*
 * Builds immutable User values identified by id alone: equality and hash code use only the id, so
 * two users with the same id but different names or email are equal and only one stays in a set.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.User;

import java.util.Objects;

/**
 * Creates {@link User} instances; users with the same id are equal.
 */
public final class UserFactory {

    private UserFactory() {
    }

    /**
     * A user known only by its id, which is also its user name.
     */
    public static User getUser(String userId) {
        // The id doubles as user name; first name, last name and email stay null.
        return getUser(userId, userId, null, null, null);
    }

    /**
     * No argument is checked; nulls are stored as given.
     */
    public static User getUser(String id, String userName, String firstName, String lastName, String email) {
        return new UserImpl(id, userName, firstName, lastName, email);
    }

    private static class UserImpl implements User {
        private final String id;
        private final String userName;
        private final String firstName;
        private final String lastName;
        private final String email;

        UserImpl(String id, String userName, String firstName, String lastName, String email) {
            this.id = id;
            this.userName = userName;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getUserName() {
            return userName;
        }

        @Override
        public String getFirstName() {
            return firstName;
        }

        @Override
        public String getLastName() {
            return lastName;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Accepts any User implementation, and a null id equals only another null id.
            if (!(o instanceof User)) return false;
            return Objects.equals(id, ((User) o).getId());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id);
        }

        @Override
        public String toString() {
            // Prints every field, email included, and shows null for those left unset.
            return "User{id=" + id + ", userName=" + userName + ", firstName=" + firstName
                    + ", lastName=" + lastName + ", email=" + email + "}";
        }
    }
}
