package de.solnotor.bpc.api.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.auth.UserSession;

import java.util.List;
import java.util.Objects;

/**
 * Who may read or write a store item: either one user, or anyone with one of the organisations,
 * roles or rights. When the user is set, the organisations, roles and rights are not kept.
 */
@JsonIgnoreProperties(ignoreUnknown = false)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StoreItemRestriction {

    private final String user;
    private final List<String> organisations;
    private final List<String> roles;
    private final List<String> rights;

    /**
     * Jackson builds instances through this constructor, so the user rule below also applies when
     * reading JSON. Unknown properties make reading fail.
     */
    @JsonCreator
    public StoreItemRestriction(@JsonProperty("user") String user,
                                @JsonProperty("organisations") List<String> organisations,
                                @JsonProperty("roles") List<String> roles,
                                @JsonProperty("rights") List<String> rights) {
        this.user = user;
        // JSON holding both a user and lists keeps only the user, so a restriction never mixes the
        // two.
        this.organisations = user == null ? organisations : null;
        this.roles = user == null ? roles : null;
        this.rights = user == null ? rights : null;
    }

    public String getUser() {
        return user;
    }

    public List<String> getOrganisations() {
        return organisations;
    }

    public List<String> getRoles() {
        return roles;
    }

    public List<String> getRights() {
        return rights;
    }

    /**
     * A set user must match the login name of the session (ignoring case, as login names do for
     * notifications); otherwise one matching organisation, role or right is enough.
     */
    public boolean hasAccess(UserSession userSession) {
        // No session means no access, whatever the restriction holds.
        if (userSession == null) {
            return false;
        }
        if (user != null) {
            // A null login name gives false.
            return user.equalsIgnoreCase(userSession.getLoginName());
        }
        // Null lists are skipped. With no user and all three lists null, nobody has access.
        return (organisations != null && userSession.hasAnyOrganisation(organisations))
                || (roles != null && userSession.hasAnyRole(roles))
                || (rights != null && userSession.hasAnyRight(rights));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StoreItemRestriction that = (StoreItemRestriction) o;
        // Lists compare by order, so the same roles in another order make an unequal restriction.
        return Objects.equals(user, that.user) && Objects.equals(organisations, that.organisations)
                && Objects.equals(roles, that.roles) && Objects.equals(rights, that.rights);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, organisations, roles, rights);
    }

    @Override
    public String toString() {
        return "StoreItemRestriction{" +
                "user='" + user + '\'' +
                ", organisations=" + organisations +
                ", roles=" + roles +
                ", rights=" + rights +
                '}';
    }
}
