/*
 * Holds the identity server's JSON answer to a login or session request as a plain bean that
 * Jackson fills through its setters. Unknown properties are ignored, and any field the answer
 * leaves out stays null, so readers must cope with null names, lists and dates.
 */
package de.solnotor.bpc.core.auth.jaas.inubit.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

/**
 * The session the remote identity server answers for action=getSession, read from JSON, e.g.
 * <pre>
 * { "sessionId": "...", "userName": "alice", "firstName": "Alice", "lastName": "Smith",
 *   "email": "alice@example.com", "groups": ["sales"], "roles": ["viewer"],
 *   "rights": ["loadModule_monitor"], "expirationDate": 1767225600000 }
 * </pre>
 * The expiration date is optional (epoch milliseconds or ISO-8601).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {

    /**
     * Becomes the id of an InubitUserSession built from this answer and the name of the session
     * principal at login.
     */
    private String sessionId;
    private String userName;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Group names; each becomes an organisation in a session or a group principal at login.
     */
    private List<String> groups;
    private List<String> roles;
    private List<String> rights;
    /**
     * When null, an InubitUserSession built from this answer falls back to the default expiration.
     */
    private Date expirationDate;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The name the server reports, used as login name instead of the typed one.
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getRights() {
        return rights;
    }

    public void setRights(List<String> rights) {
        this.rights = rights;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }
}
