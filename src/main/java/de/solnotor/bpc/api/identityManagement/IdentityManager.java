package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Manages Organisations, Roles, Rights, ...
 */
public interface IdentityManager {


    /**
     * Ends the manager's lifecycle; the interface gives no contract for calls made after it.
     */
    void destroy();

    /** @deprecated Use {@link #getUser(UserSession, HttpServletRequest, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    User getUser(String userId) throws IdentityManagerException;

    /** @deprecated Use {@link #getUser(UserSession, HttpServletRequest, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    User getUser(UserSession userSession, String userId) throws IdentityManagerException;

    /**
     * Each operation comes in three overloads: without context, with the session, and with session
     * and servlet request. Only the last is not deprecated, so new implementations and callers
     * should centre on it.
     */
    User getUser(UserSession userSession, HttpServletRequest request, String userId) throws IdentityManagerException;

    /** @deprecated Use {@link #getUsers(UserSession, HttpServletRequest)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    List<User> getUsers() throws IdentityManagerException;

    /** @deprecated Use {@link #getUsers(UserSession, HttpServletRequest)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    List<User> getUsers(UserSession userSession) throws IdentityManagerException;

    /**
     * Returns a List, unlike the organisation, role and right lookups, which return Sets, so
     * callers must not assume users are free of duplicates or in any order.
     */
    List<User> getUsers(UserSession userSession, HttpServletRequest request) throws IdentityManagerException;

    /** @deprecated Use {@link #getOrganisations(UserSession, HttpServletRequest)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    Set<Organisation> getOrganisations() throws IdentityManagerException;

    /** @deprecated Use {@link #getOrganisations(UserSession, HttpServletRequest)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    Set<Organisation> getOrganisations(UserSession userSession) throws IdentityManagerException;

    /**
     * Works on the whole organisation set; use getUserOrganisations for the ones a single user
     * belongs to.
     */
    Set<Organisation> getOrganisations(UserSession userSession, HttpServletRequest request) throws IdentityManagerException;

    /** @deprecated Use {@link #getRoles(UserSession, HttpServletRequest)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    Set<Role> getRoles() throws IdentityManagerException;

    /** @deprecated Use {@link #getRoles(UserSession, HttpServletRequest)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    Set<Role> getRoles(UserSession userSession) throws IdentityManagerException;

    /**
     * Works on all roles known to the manager, not only those of the session's user.
     */
    Set<Role> getRoles(UserSession userSession, HttpServletRequest request) throws IdentityManagerException;

    /** @deprecated Use {@link #getRights(UserSession, HttpServletRequest)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    Set<Right> getRights() throws IdentityManagerException;

    /** @deprecated Use {@link #getRights(UserSession, HttpServletRequest)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    Set<Right> getRights(UserSession userSession) throws IdentityManagerException;

    /**
     * Works on all rights known to the manager; getUserRights narrows them to one user.
     */
    Set<Right> getRights(UserSession userSession, HttpServletRequest request) throws IdentityManagerException;

    /** @deprecated Use {@link #getUserOrganisations(UserSession, HttpServletRequest, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException;

    /** @deprecated Use {@link #getUserOrganisations(UserSession, HttpServletRequest, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    Set<Organisation> getUserOrganisations(UserSession userSession, String userId) throws IdentityManagerException;

    /**
     * The user is named by userId, which may differ from the user of the session passed in.
     */
    Set<Organisation>  getUserOrganisations(UserSession  userSession, HttpServletRequest request, String userId) throws IdentityManagerException;

    /** @deprecated Use {@link #getUserRoles(UserSession, HttpServletRequest, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    Set<Role> getUserRoles(String userId) throws IdentityManagerException;

    /** @deprecated Use {@link #getUserRoles(UserSession, HttpServletRequest, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    Set<Role> getUserRoles(UserSession userSession, String userId) throws IdentityManagerException;

    /**
     * As with the other per-user lookups, the session is the caller's context and userId is the
     * subject.
     */
    Set<Role>  getUserRoles(UserSession  userSession, HttpServletRequest request, String userId) throws IdentityManagerException;

    /** @deprecated Use {@link #getUserRights(UserSession, HttpServletRequest, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    Set<Right> getUserRights(String userId) throws IdentityManagerException;

    /** @deprecated Use {@link #getUserRights(UserSession, HttpServletRequest, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    Set<Right> getUserRights(UserSession userSession, String userId) throws IdentityManagerException;

    /**
     * Gives the rights of the user named by userId, not those of the session's user.
     */
    Set<Right>  getUserRights(UserSession  userSession, HttpServletRequest request, String userId) throws IdentityManagerException;

    /** @deprecated Use {@link #addUser(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    void addUser(String userId, String password) throws IdentityManagerException;

    /** @deprecated Use {@link #addUser(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    void addUser(UserSession userSession, String userId, String password) throws IdentityManagerException;

    /**
     * Creates a user from an id and a plain password; the overload taking a User carries further
     * fields.
     */
    void addUser(UserSession userSession, HttpServletRequest request, String userId, String password) throws IdentityManagerException;

    /** @deprecated Use {@link #addUser(UserSession, HttpServletRequest, User, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    void addUser(User bpmUser, String password) throws IdentityManagerException;

    /** @deprecated Use {@link #addUser(UserSession, HttpServletRequest, User, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    void addUser(UserSession userSession, User bpmUser, String password) throws IdentityManagerException;

    /**
     * Same as the id-based addUser, but the User object supplies the identity and its attributes.
     */
    void addUser(UserSession userSession, HttpServletRequest request, User bpmUser, String password) throws IdentityManagerException;

    /** @deprecated Use {@link #addOrganisation(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    void addOrganisation(String organisationId, String name) throws IdentityManagerException;

    /** @deprecated Use {@link #addOrganisation(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    void addOrganisation(UserSession userSession, String organisationId, String name) throws IdentityManagerException;

    /**
     * Takes an id and a display name; the id is what the membership methods later refer to.
     */
    void addOrganisation(UserSession userSession, HttpServletRequest request, String organisationId, String name) throws IdentityManagerException;

    /** @deprecated Use {@link #addRole(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    void addRole(String roleId, String name) throws IdentityManagerException;

    /** @deprecated Use {@link #addRole(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    void addRole(UserSession userSession, String roleId, String name) throws IdentityManagerException;

    /**
     * Like addOrganisation, the role id, not the name, is the key used by addOrganisationRole and
     * deleteRole.
     */
    void addRole(UserSession userSession, HttpServletRequest request, String roleId, String name) throws IdentityManagerException;

    /** @deprecated Use {@link #addOrganisationRole(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    void addOrganisationRole(String organisationId, String roleId) throws IdentityManagerException;

    /** @deprecated Use {@link #addOrganisationRole(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    void addOrganisationRole(UserSession userSession, String organisationId, String roleId) throws IdentityManagerException;

    /**
     * Links an existing organisation and role by their ids; neither is created here.
     */
    void addOrganisationRole(UserSession userSession, HttpServletRequest request, String organisationId, String roleId) throws IdentityManagerException;

    /** @deprecated Use {@link #addRight(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    void addRight(String rightId, String name) throws IdentityManagerException;

    /** @deprecated Use {@link #addRight(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    void addRight(UserSession userSession, String rightId, String name) throws IdentityManagerException;

    /**
     * Adds a right under an id and a name, in the same shape as addRole.
     */
    void addRight(UserSession userSession, HttpServletRequest request, String rightId, String name) throws IdentityManagerException;


    /** @deprecated Use {@link #deleteUser(UserSession, HttpServletRequest, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    void deleteUser(String userId) throws IdentityManagerException;

    /** @deprecated Use {@link #deleteUser(UserSession, HttpServletRequest, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    void deleteUser(UserSession userSession, String userId) throws IdentityManagerException;

    /**
     * Removes a user by id only; the delete methods for organisations, roles and rights also take
     * a name.
     */
    void deleteUser(UserSession userSession, HttpServletRequest request, String userId) throws IdentityManagerException;

    /** @deprecated Use {@link #deleteOrganisation(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    void deleteOrganisation(String organisationId, String name) throws IdentityManagerException;

    /** @deprecated Use {@link #deleteOrganisation(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    void deleteOrganisation(UserSession userSession, String organisationId, String name) throws IdentityManagerException;

    /**
     * Takes both the id and the name of the organisation, matching the shape of addOrganisation.
     */
    void deleteOrganisation(UserSession userSession, HttpServletRequest request, String organisationId, String name) throws IdentityManagerException;

    /** @deprecated Use {@link #deleteRole(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    void deleteRole(String roleId, String name) throws IdentityManagerException;

    /** @deprecated Use {@link #deleteRole(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    void deleteRole(UserSession userSession, String roleId, String name) throws IdentityManagerException;

    /**
     * Takes both the id and the name of the role, as addRole does.
     */
    void deleteRole(UserSession userSession, HttpServletRequest request, String roleId, String name) throws IdentityManagerException;

    /** @deprecated Use {@link #deleteOrganisationRole(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    void deleteOrganisationRole(String organisationId, String roleId) throws IdentityManagerException;

    /** @deprecated Use {@link #deleteOrganisationRole(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    void deleteOrganisationRole(UserSession userSession, String organisationId, String roleId) throws IdentityManagerException;

    /**
     * Removes only the link between organisation and role; both entities remain.
     */
    void deleteOrganisationRole(UserSession userSession, HttpServletRequest request, String organisationId, String roleId) throws IdentityManagerException;

    /** @deprecated Use {@link #deleteRight(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    void deleteRight(String rightId, String name) throws IdentityManagerException;

    /** @deprecated Use {@link #deleteRight(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    void deleteRight(UserSession userSession, String rightId, String name) throws IdentityManagerException;

    /**
     * Takes both the id and the name of the right, as addRight does.
     */
    void deleteRight(UserSession userSession, HttpServletRequest request, String rightId, String name) throws IdentityManagerException;

    /** @deprecated Use {@link #updateUser(UserSession, HttpServletRequest, User)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    void updateUser(User user) throws IdentityManagerException;

    /** @deprecated Use {@link #updateUser(UserSession, HttpServletRequest, User)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    void updateUser(UserSession userSession, User user) throws IdentityManagerException;

    /**
     * The user's identity comes from the User object, so there is no separate userId parameter.
     */
    void updateUser(UserSession userSession, HttpServletRequest request, User user) throws IdentityManagerException;

    /** @deprecated Use {@link #updateUserPassword(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    void updateUserPassword(String userId, String password) throws IdentityManagerException;

    /** @deprecated Use {@link #updateUserPassword(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    void updateUserPassword(UserSession userSession, String userId, String password) throws IdentityManagerException;

    /**
     * Sets a new password for the user named by userId; the session and request give the caller's
     * context.
     */
    void updateUserPassword(UserSession userSession, HttpServletRequest request, String userId, String password) throws IdentityManagerException;

    /** @deprecated Use {@link #checkUserPassword(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "4.2", forRemoval = true)
    boolean checkUserPassword(String userId, String password) throws IdentityManagerException;

    /** @deprecated Use {@link #checkUserPassword(UserSession, HttpServletRequest, String, String)} instead. */
    @Deprecated(since = "5.0.1", forRemoval = true)
    boolean checkUserPassword(UserSession userSession, String userId, String password) throws IdentityManagerException;

    /**
     * Returns whether the password matches and uses the exception only for failures of the lookup
     * itself.
     */
    boolean checkUserPassword(UserSession userSession, HttpServletRequest request, String userId, String password) throws IdentityManagerException;
}
