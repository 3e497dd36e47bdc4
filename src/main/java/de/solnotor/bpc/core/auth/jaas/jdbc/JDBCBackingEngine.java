/*
 * Serves user, role and group data from a relational database through two contracts: the Karaf
 * JAAS backing-engine methods and the application's identity-manager methods. Each data operation
 * borrows a fresh connection from the data source and runs a statement looked up by key in the
 * query configuration, using the JDBCUtils raw helpers. It commits only when the connection is not
 * in auto-commit mode. Groups double as organisations and live in the role data under a "_g_:"
 * prefix: a group's own roles are stored as roles of the pseudo-name "_g_:"+group, and
 * per-principal role listing expands such entries recursively. Overloads that take a requesting
 * session or servlet request only log them and funnel into one worker. Every rights operation, and
 * group creation, throws UnsupportedOperationException.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.jaas.BackingEngineDataConverter;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.StringUtil;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.Encryption;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static de.solnotor.bpc.core.auth.jaas.jdbc.JDBCUtils.rawRecordSelect;
import static de.solnotor.bpc.core.auth.jaas.jdbc.JDBCUtils.rawSelect;
import static de.solnotor.bpc.core.auth.jaas.jdbc.JDBCUtils.rawUpdate;

/**
 * DB backed engine
 *
 * @see BackingEngine
 */
public class JDBCBackingEngine implements BackingEngine, IdentityManager {

    //--------------------------------------------------------------------------------------------------
    private static final Logger LOGGER = LogManager.getLogger(JDBCBackingEngine.class);
    //--------------------------------------------------------------------------------------------------

    private final DataSource dataSource;
    /**
     * Used both to hash new passwords in encrypt and to verify candidates in checkPassword, so
     * stored password values must be in a form this same support can check.
     */
    private final EncryptionSupport encryptionSupport;
    /**
     * Source of every SQL statement, looked up by fixed keys such as query.user, insert.user,
     * update.pwd, delete.roles and query.roles_of_user_or_group. The argument order each method
     * passes must match the placeholders of the statement configured under that key.
     */
    private final JDBCQueriesConfiguration queries;

    /**
     * Creates a new backing engine based on a JDBC datasource.
     *
     * @param dataSource        the datasource to use
     * @param encryptionSupport the encryptionSupport to use
     * @param queries           the queries to use
     */
    public JDBCBackingEngine(DataSource dataSource, EncryptionSupport encryptionSupport, JDBCQueriesConfiguration queries) {
        // The references are stored as given, with no null checks. A missing data source or query
        // configuration only shows up on the first call that uses it.
        this.dataSource = dataSource;
        this.encryptionSupport = encryptionSupport;
        this.queries = queries;
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * @see BackingEngine#destroy()
     */
    @Override
    public void destroy() {
        // Only logs. Connections are opened and closed inside each call, so the engine holds no
        // open resource that would need releasing here.
        LOGGER.debug("destroy");
    }
    //--------------------------------------------------------------------------------------------------



    //--------------------------------------------------------------------------------------------------
    private User _createUserFromRecord(Map<String, String> record) {
        // Maps one row of query.user or query.users, read through the keys USERNAME, FIRSTNAME,
        // LASTNAME and EMAIL, to a User. The display name is first and last name joined by one
        // space, so Ada and Lovelace give "Ada Lovelace". A missing column comes back as null,
        // which string concatenation writes as the text null.
        return UserFactory.getUser(
                record.get("USERNAME"),
                record.get("FIRSTNAME") + " " + record.get("LASTNAME"),
                record.get("FIRSTNAME"),
                record.get("LASTNAME"),
                record.get("EMAIL"));
    }
    //--------------------------------------------------------------------------------------------------



    //--------------------------------------------------------------------------------------------------
    @Override
    public User getUser(String userName) throws IdentityManagerException {
        // Convenience form with neither session nor request. Both are used only for logging by the
        // three-argument worker.
        return getUser(null, null, userName);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public User getUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        // Passes a null request on to the worker, so only the session appears in the log line.
        return getUser(requestingUserSession, null, userId);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public User getUser(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {

        // The session and request are only written to the log; no access decision is taken from
        // them in this class.
        LOGGER.info("getUser requestingUserSession={}, request={}, userName={}",
                requestingUserSession, request, userId);

        // A fresh connection per call, closed by try-with-resources even when the query or the
        // mapping throws.
        try (Connection connection = dataSource.getConnection()) {
            List<User> users = new ArrayList<>();

            // query.user is bound with the single id parameter. Every matching row is mapped, one
            // User per row, before a result is chosen.
            for (Map<String, String> record : rawRecordSelect(connection, queries.getQuery("query.user"), userId)) {
                users.add(_createUserFromRecord(record));
            }

            // Only the first mapped row is returned, and no match yields null rather than an
            // exception, so callers must check for null. If several rows match, the rest are
            // dropped, and which one wins depends on the row order the statement produces.
            return users.isEmpty() ? null : users.get(0);

        } catch (SQLException e) {
            // Database failures are wrapped in the identity-manager exception with a message key.
            // The Karaf-facing methods further down wrap them in RuntimeException instead.
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER", e);
        }
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    //---- getUsers
    //--------------------------------------------------------------------------------------------------
    @Override
    public List<User> getUsers() throws IdentityManagerException {
        // Both short overloads pass null for the missing session and request and end in the
        // three-argument worker.
        return getUsers(null, null);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public List<User> getUsers(UserSession requestingUserSession) throws IdentityManagerException {
        return getUsers(requestingUserSession, null);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public List<User> getUsers(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {

        // No caller context is logged here, unlike getUser.
        LOGGER.info("getUsers");

        try (Connection connection = dataSource.getConnection()) {
            List<User> users = new ArrayList<>();

            // Unlike query.user, query.users runs without parameters and every row becomes a User.
            for (Map<String, String> record : rawRecordSelect(connection, queries.getQuery("query.users"))) {
                users.add(_createUserFromRecord(record));
            }

            // An empty table gives an empty list, never null.
            return users;

        } catch (SQLException e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS", e);
        }
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    //---- getOrganisations
    //--------------------------------------------------------------------------------------------------
    /**
     * @return All Organisations that are available in this identity provider.
     */
    @Override
    public Set<Organisation> getOrganisations() throws IdentityManagerException {
        // Organisations are not read from a table here. BackingEngineDataConverter builds them and
        // receives this engine itself.
        return getOrganisations(null, null);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession) throws IdentityManagerException {
        return getOrganisations(requestingUserSession, null);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {

        LOGGER.info("getOrganisations");
        // The session and request are not passed on, so the converter produces the same set
        // whoever asks.
        return BackingEngineDataConverter.getOrganisations(this);
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    //---- getRoles
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Role> getRoles() throws IdentityManagerException {
        return getRoles(null, null);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Role> getRoles(UserSession requestingUserSession) throws IdentityManagerException {
        return getRoles(requestingUserSession, null);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Role> getRoles(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {

        LOGGER.info("getRoles");
        // Reads every role name through query.roles and converts the RolePrincipal list into the
        // identity-manager Role set. A database failure therefore arrives as RuntimeException from
        // listRoles(), not as IdentityManagerException.
        return BackingEngineDataConverter.asRoles(listRoles());
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    //---- getRights
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Right> getRights() throws IdentityManagerException {
        return getRights(null, null);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Right> getRights(UserSession requestingUserSession) throws IdentityManagerException {
        return getRights(requestingUserSession, null);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Right> getRights(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {

        LOGGER.info("getRights");
        // All three getRights overloads end here, so asking for rights fails with an unchecked
        // exception rather than returning an empty set.
        throw new UnsupportedOperationException("Get rights is not supported by this identity provider.");
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    //---- getUserOrganisations
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
        return getUserOrganisations(null, null, userId);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return getUserOrganisations(requestingUserSession, null, userId);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {

        LOGGER.info("getUserOrganisations requestingUserSession={}, request={}, userId={}",
                requestingUserSession, request, userId);

        // The same converter-based path as getUserRoles, passing this engine, the user id and the
        // flag false.
        return BackingEngineDataConverter.getUserOrganisations(this, userId, false);
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    //---- getUserRoles
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
        return getUserRoles(null, null, userId);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return getUserRoles(requestingUserSession, null, userId);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {

        LOGGER.info("getUserRoles requestingUserSession={}, request={}, userId={}",
                requestingUserSession, request, userId);

        // The user's roles come from the converter, which is handed this engine. The session and
        // request stay in the log line only.
        return BackingEngineDataConverter.getUserRoles(this, userId, false);
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    //---- getUserRights
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Right> getUserRights(String userId) throws IdentityManagerException {
        return getUserRights(null, null, userId);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return getUserRights(requestingUserSession, null, userId);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {

        LOGGER.info("getUserRights requestingUserSession={}, request={}, userId={}",
                requestingUserSession, request, userId);
        // As with getRights, every getUserRights overload ends in this unchecked exception.
        throw new UnsupportedOperationException("Get user rights is not supported by this identity provider.");
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    //---- add
    //--------------------------------------------------------------------------------------------------
    //--- User
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addUser(String username, String password) {
        try {
            // Karaf entry point. The worker chain declares IdentityManagerException, which is
            // rethrown here as RuntimeException because this BackingEngine method declares no
            // checked exception.
            addUser(null, null, username, password);
        } catch (IdentityManagerException e) {
            throw new RuntimeException(e);
        }
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addUser(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        // Fills in a null request and continues with the string-based worker.
        addUser(requestingUserSession, null, userId, userPassword);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addUser(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {

        // Only the id is written; the password is kept out of the log line.
        LOGGER.info("addUser requestingUserSession={}, request={}, username={}, password=...",
                requestingUserSession, request, userId);

        try {
            // Only a name and a password are known here, so first name, last name and email are
            // stored as empty strings rather than null.
            addUser(userId, userPassword,   "", "", "");
        } catch (SQLException ex) {
            // This overload reports database errors as RuntimeException, while the User-based
            // worker below reports them as IdentityManagerException.
            throw new RuntimeException("Error adding user", ex);
        }

    } // addUser
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addUser(User user, String userPassword) throws IdentityManagerException {
        // The User-based family mirrors the string-based one, with null session and request filled
        // in step by step.
        addUser(null, null, user, userPassword);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addUser(UserSession requestingUserSession, User user, String userPassword) throws IdentityManagerException {
        addUser(requestingUserSession, null, user, userPassword);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addUser(UserSession requestingUserSession, HttpServletRequest request, User user, String userPassword) throws IdentityManagerException {

        LOGGER.info("addUser requestingUserSession={}, request={}, user={}, userPassword=...",
                requestingUserSession, request, user);

        try {
            // All profile fields come from the User object. A null user fails with
            // NullPointerException before any database access.
            addUser(user.getId(), userPassword, user.getFirstName(), user.getLastName(), user.getEmail());
        } catch (SQLException ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER", ex);
        }

    } // addUser
    //--------------------------------------------------------------------------------------------------
    //--- Execute statements addUser
    //--------------------------------------------------------------------------------------------------
    /**
     * Executes user adding statements
     */
    private void addUser(String username, String password, String firstName, String lastName, String email) throws SQLException {

        // Shared insert path for both addUser families. Only the name and profile fields are
        // logged.
        LOGGER.info("addUser username={}, password=..., firstName={}, lastName={}, email={}",
                username, firstName, lastName, email);

        // The password is hashed before a connection is borrowed, so a hashing failure never opens
        // a connection.
        String encPassword = encrypt(password);
        try(Connection connection = dataSource.getConnection()) {
            // The parameter order for insert.user is name, hashed password, first name, last name,
            // email. The configured statement's placeholders must follow that order.
            rawUpdate(connection, queries.getQuery("insert.user"), username, encPassword, firstName, lastName, email);
            // A commit is issued only when the data source hands out connections without
            // auto-commit. With auto-commit on, the write already took effect when rawUpdate
            // returned. The same check follows every write in this class.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        }

    } // addUser
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    //--- Organisation
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
        // Passes a null session, which the next overload turns into a full call with a null
        // request.
        addOrganisation(null, userId, orgName);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
        addOrganisation(requestingUserSession, null, userId, orgName);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId, String orgName) throws IdentityManagerException {
        LOGGER.info("addOrganisation requestingUserSession={}, request={}, userId={}, orgName={}",
                requestingUserSession, request, userId, orgName);
        // An organisation membership is stored as a plain group membership through addGroup, so
        // database errors surface as RuntimeException.
        addGroup(userId, orgName);
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    //---- Right
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addRight(String userId, String rightName) throws IdentityManagerException {
        addRight(null, userId, rightName);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
        addRight(requestingUserSession, null, userId, rightName);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName) throws IdentityManagerException {

        LOGGER.info("addRight requestingUserSession={}, request={}, userId={}, rightName={}",
                requestingUserSession, request, userId, rightName);
        // Every addRight overload ends in this unchecked exception after logging.
        throw new UnsupportedOperationException("Adding right to users is not supported by this identity provider.");
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    public void updatePassword(String username, String password) {

        // Karaf-style password change, also reached from every updateUserPassword overload.
        LOGGER.info("updatePassword username={}, password=...", username);

        // The new value goes through the same encrypt rules as on insert, so checkPassword can
        // verify it later.
        String encPassword = encrypt(password);
        try(Connection connection = dataSource.getConnection()) {
            // update.pwd takes the hashed password first and the user name second.
            rawUpdate(connection, queries.getQuery("update.pwd"), encPassword, username);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            // Failures come out unchecked, including for callers that arrived through
            // updateUserPassword.
            throw new RuntimeException("Error updating password", e);
        }
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    public boolean checkPassword(String username, String password) {

        LOGGER.info("checkPassword username={}, password=...", username);

        try(Connection connection = dataSource.getConnection()) {
            // query.pwd is bound with the user name, and its rows are read as plain strings.
            List<String> passwords = rawSelect(connection, queries.getQuery("query.pwd"), username);
            // An unknown user gives false instead of an exception, so the boolean does not tell a
            // missing user apart from a wrong password.
            if (passwords.isEmpty()) {
                return false;
            }
            // Only the first stored value is compared when several rows match the name.
            String passwordFromDatabase = passwords.get(0);
            // The comparison is left to the encryption support, given the plain candidate and the
            // stored value. Stored values must be in a format that support accepts, such as one
            // written by encrypt.
            return encryptionSupport.checkPassword(password, passwordFromDatabase);
        } catch (SQLException e) {
            throw new RuntimeException("Error getting user password", e);
        }

    }
    //--------------------------------------------------------------------------------------------------
    /**
     * Encrypt the password
     */
    private String encrypt(String password) {
        // The first attempt goes through the encryption support as configured.
        String encryptedPassword = encryptionSupport.encrypt(password);
        // If the support hands back a non-empty input unchanged, for example "secret" in and
        // "secret" out, the underlying Encryption is asked directly. A null or empty password
        // skips this check and keeps whatever the first call returned.
        if (!StringUtil.isNullOrEmpty(password) && password.equals(encryptedPassword)) {
            Encryption encryption = encryptionSupport.getEncryption();
            // Without an Encryption object, the unchanged value from the first call is what gets
            // stored.
            if (encryption != null) {
                encryptedPassword = encryption.encryptPassword(password);
            }
        }
        return encryptedPassword;
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteUser(String username) {
        try {
            // Same wrapping as addUser(String, String): the checked identity-manager exception
            // becomes RuntimeException for the Karaf caller.
            deleteUser(null, null, username);
        } catch (IdentityManagerException e) {
            throw new RuntimeException(e);
        }
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        deleteUser(requestingUserSession, null, userId);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteUser(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {

        LOGGER.info("deleteUser requestingUserSession={}, request={}, username={}",
                requestingUserSession, request, userId);

        // The three deletes share one connection, so with auto-commit off the single commit below
        // applies them together. With auto-commit on, each one takes effect on its own.
        try (Connection connection = dataSource.getConnection()) {
            // Role rows and group rows keyed by the user run first and the user row last, so the
            // user's dependent entries are cleared before the user row itself goes.
            rawUpdate(connection, queries.getQuery("delete.roles"), userId);
            rawUpdate(connection, queries.getQuery("delete.groups"), userId);
            rawUpdate(connection, queries.getQuery("delete.user"), userId);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            // Although this worker declares IdentityManagerException, deletion failures come out
            // as RuntimeException.
            throw new RuntimeException("Error deleting user", e);
        }
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
        deleteOrganisation(null, null, userId, orgName);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
        deleteOrganisation(requestingUserSession, null, userId, orgName);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId, String orgName) throws IdentityManagerException {
        LOGGER.info("deleteOrganisation requestingUserSession={}, request={}, userId={}, orgName={}",
                requestingUserSession, request, userId, orgName);
        // Removing an organisation from a user goes through deleteGroup, which removes both the
        // membership row and the user's "_g_:" role entry for that group.
        deleteGroup(userId, orgName);
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    /**
     * @see BackingEngine#listUsers()
     */
    @Override
    public List<UserPrincipal> listUsers() {

        LOGGER.info("listUsers");

        // Principals only carry names, so no profile columns are mapped here.
        try(Connection connection = dataSource.getConnection()) {
            List<UserPrincipal> users = new ArrayList<>();
            // Uses the same query.users statement as getUsers, but through rawSelect, which yields
            // one string per row. Each string becomes a UserPrincipal name.
            for (String name : rawSelect(connection, queries.getQuery("query.users"))) {
                users.add(new UserPrincipal(name));
            }
            return users;
        } catch (SQLException e) {
            throw new RuntimeException("Error listing users", e);
        }
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    /**
     * @see BackingEngine#lookupUser(String)
     */
    @Override
    public UserPrincipal lookupUser(String username) {

        LOGGER.info("lookupUser username={}", username);

        try(Connection connection = dataSource.getConnection()) {
            // Existence check only: the rows of query.user are counted, not mapped.
            List<Map<String, String>> select = rawRecordSelect(connection, queries.getQuery("query.user"), username);
            if (select.size() == 0) {
                return null;
            }
            // The principal is built from the name passed in, not from a value read from the row.
            return new UserPrincipal(username);
        } catch (SQLException e) {
            throw new RuntimeException("Error getting user", e);
        }
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    /**
     * @see BackingEngine#listRoles(Principal)
     */
    @Override
    public List<RolePrincipal> listRoles(Principal principal) {

        LOGGER.info("listRoles principal={}",principal);

        try(Connection connection = dataSource.getConnection()) {
            // A group principal is looked up under its "_g_:"-prefixed pseudo-name, which is how
            // addGroupRole stores a group's roles. Any other principal uses its plain name. A null
            // principal fails on getName with NullPointerException, which this catch does not
            // wrap.
            if (principal instanceof GroupPrincipal) {
                return listRoles(connection, "_g_:" + principal.getName());
            } else {
                return listRoles(connection, principal.getName());
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error listing roles", e);
        }
    }
    //--------------------------------------------------------------------------------------------------
    /**
     * List roles of user or group
     *
     * @param connection database connection
     * @param name name of the user or group
     * @return list of roles found for the name
     */
    private List<RolePrincipal> listRoles(Connection connection, String name) throws SQLException {

        // Called both for a principal's name and, recursively, for "_g_:" group markers found
        // among its roles.
        LOGGER.info("listRoles connection=..., name={}",name);

        List<RolePrincipal> roles = new ArrayList<>();
        // query.roles_of_user_or_group returns every role string attached to the name, including
        // "_g_:" entries that stand for group memberships.
        for (String role : rawSelect(connection, queries.getQuery("query.roles_of_user_or_group"), name)) {
            // A "_g_:" entry is expanded by querying again with that whole prefixed string, so the
            // group's roles replace the marker. Example: bob holds "_g_:admins" and "viewer", and
            // "_g_:admins" holds "edit"; the result is edit then viewer in row order, without the
            // marker.
            if (role.startsWith("_g_:")) {
                // The recursion reuses the open connection, so nested group markers are expanded
                // within a single borrowed connection.
                roles.addAll(listRoles(connection, role));
            } else {
                roles.add(new RolePrincipal(role));
            }
        }
        // Duplicates are kept: a role reached both directly and through a group appears twice in
        // the list.
        return roles;
    }
    //--------------------------------------------------------------------------------------------------
    /**
     * Lists all roles
     *
     * @return the found roles
     */
    private List<RolePrincipal> listRoles() {

        LOGGER.info("listRoles");

        // The inner try-with-resources closes the connection before the list is returned. The
        // outer try catches SQLException from opening, querying or closing and rethrows it
        // unchecked.
        try {
            List<RolePrincipal> roles = new ArrayList<>();
            try(Connection connection = dataSource.getConnection()) {
                // query.roles runs without parameters. Each returned string becomes a
                // RolePrincipal, with no "_g_:" expansion here.
                for (String name : rawSelect(connection, queries.getQuery("query.roles"))) {
                    roles.add(new RolePrincipal(name));
                }
            }
            return roles;
        } catch (SQLException e) {
            throw new RuntimeException("Error listing roles", e);
        }
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    /**
     * @see BackingEngine#addRole(String, String)
     */
    @Override
    public void addRole(String username, String role) {
        try {
            // Same unchecked wrapping as the other Karaf entry points.
            addRole(null, null, username, role);
        } catch (IdentityManagerException e) {
            throw new RuntimeException(e);
        }
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        addRole(requestingUserSession, null, userId, roleName);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName) throws IdentityManagerException {

        LOGGER.info("addRole requestingUserSession={}, request={}, userId={}, roleName={}",
                requestingUserSession, request, userId, roleName);

        try(Connection connection = dataSource.getConnection()) {
            // insert.role takes the user or pseudo-name first and the role second. addGroupRole
            // reaches here with a "_g_:"-prefixed name, so group roles and user roles share this
            // statement.
            rawUpdate(connection, queries.getQuery("insert.role"), userId, roleName);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            // Although this worker declares IdentityManagerException, database failures come out
            // as RuntimeException.
            throw new RuntimeException("Error adding role to user", e);
        }
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    @Override
    public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        addOrganisationRole(null, null, orgName, roleName);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
        addOrganisationRole(requestingUserSession, null, orgName, roleName);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName, String roleName) throws IdentityManagerException {
        LOGGER.info("addOrganisationRole requestingUserSession={}, request={}, orgName={}, roleName={}",
                requestingUserSession, request, orgName, roleName);
        // An organisation role is stored as a group role, that is, a role of the "_g_:"+orgName
        // pseudo-name.
        addGroupRole(orgName, roleName);
    }
    //--------------------------------------------------------------------------------------------------



    //--------------------------------------------------------------------------------------------------
    /**
     * @see BackingEngine#deleteRole(String, String)
     */
    @Override
    public void deleteRole(String username, String role) {
        try {
            // Wraps the checked exception for the Karaf caller, as addRole(String, String) does.
            deleteRole(null, null, username, role);
        } catch (IdentityManagerException e) {
            throw new RuntimeException(e);
        }
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        deleteRole(requestingUserSession, null, userId, roleName);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName) throws IdentityManagerException {

        LOGGER.info("deleteRole requestingUserSession={}, request={}, userId={}, roleName={}",
                requestingUserSession, request, userId, roleName);

        try(Connection connection = dataSource.getConnection()) {
            // delete.role takes the name first and the role second. deleteGroup and
            // deleteGroupRole also use it, with "_g_:"-prefixed values.
            rawUpdate(connection, queries.getQuery("delete.role"), userId, roleName);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error deleting role from user", e);
        }
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        deleteOrganisationRole(null, null, orgName, roleName);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
        deleteOrganisationRole(requestingUserSession, null, orgName, roleName);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName, String roleName) throws IdentityManagerException {
        LOGGER.info("deleteOrganisationRole requestingUserSession={}, request={}, orgName={}, roleName={}",
                requestingUserSession, request, orgName, roleName);
        // Goes through deleteGroupRole, which prefixes the organisation name with "_g_:" before
        // deleting.
        deleteGroupRole(orgName, roleName);
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {
        // All three deleteRight overloads throw directly, without logging and without delegating
        // to one another.
        throw new UnsupportedOperationException("Delete user right is not supported by this identity provider.");
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Delete user right is not supported by this identity provider.");
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Delete user right is not supported by this identity provider.");
    }
    //--------------------------------------------------------------------------------------------------



    //--------------------------------------------------------------------------------------------------
    @Override
    public void updateUser(User user) throws IdentityManagerException {
        updateUser(null, null, user);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void updateUser(UserSession requestingUserSession, User user) throws IdentityManagerException {
        updateUser(requestingUserSession, null, user);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void updateUser(UserSession requestingUserSession, HttpServletRequest request, User user) throws IdentityManagerException {

        // The user object is left out of this log line, while addUser logs it.
        LOGGER.info("updateUser requestingUserSession={}, request={}, user=...",
                requestingUserSession, request);

        try(Connection connection = dataSource.getConnection()) {
            // The parameter order is first name, last name, email, then id, and the configured
            // statement must use them in that order. The password is not among them and stays as
            // stored.
            rawUpdate(connection,
                    queries.getQuery("update.user"),
                    user.getFirstName(),
                    user.getLastName(),
                    user.getEmail(),
                    user.getId());

            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            // Only this write and the User-based insert report database errors as
            // IdentityManagerException; the other writes wrap them in RuntimeException.
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER", e);
        }

    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    @Override
    public void updateUserPassword(String userId, String userPassword) throws IdentityManagerException {

        LOGGER.info("updateUserPassword userId={}, userPassword=...", userId);
        // Logs here and again in the worker, then ends in updatePassword.
        updateUserPassword(null, null, userId, userPassword);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void updateUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        updateUserPassword(requestingUserSession, null, userId, userPassword);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void updateUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {

        LOGGER.info("updateUserPassword requestingUserSession={}, request={}, userId={}, userPassword=...",requestingUserSession,request,userId);
        // Goes to the Karaf-style updatePassword, so a database failure arrives as
        // RuntimeException rather than IdentityManagerException.
        updatePassword(userId, userPassword);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException {
        // The two-argument form calls checkPassword directly, skipping the worker's log line.
        return checkPassword(userId, userPassword);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        return checkUserPassword(requestingUserSession, null, userId, userPassword);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {

        LOGGER.info("checkUserPassword requestingUserSession={}, request={}, userId={}, userPassword=...",
                requestingUserSession, request, userId);

        // Gives the same result as checkPassword: false for an unknown user or a mismatch.
        return checkPassword(userId, userPassword);
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    /**
     * @see BackingEngine#listGroups(UserPrincipal)
     */
    @Override
    public List<GroupPrincipal> listGroups(UserPrincipal principal) {

        LOGGER.info("listGroups principal={}", principal);

        try(Connection connection = dataSource.getConnection()) {
            List<GroupPrincipal> groups = new ArrayList<>();
            // query.groups_of_user is bound with the principal's name. A null principal fails with
            // NullPointerException before the query runs.
            for (String group : rawSelect(connection, queries.getQuery("query.groups_of_user"), principal.getName())) {
                groups.add(new GroupPrincipal(group));
            }
            // Only the group names are returned here; their roles are not loaded.
            return groups;
        } catch (SQLException e) {
            throw new RuntimeException("Error listing groups", e);
        }
    }
    //--------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------
    //---- Helpers for groups
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addGroup(String username, String groupName) {

        LOGGER.info("addGroup username={}, groupName={}", username, groupName);

        try(Connection connection = dataSource.getConnection()) {
            // insert.group takes the user name first and the group name second.
            rawUpdate(connection, queries.getQuery("insert.group"), username, groupName);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error adding user to group", e);
        }
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteGroup(String username, String group) {

        LOGGER.info("deleteGroup username={}, group={}", username, group);

        try(Connection connection = dataSource.getConnection()) {
            // The user's "_g_:"+group role entry is deleted before the membership row, on one
            // connection. listRoles expands that entry into the group's roles, so leaving it in
            // place would keep those roles for the user.
            rawUpdate(connection, queries.getQuery("delete.role"), username, "_g_:" + group);
            rawUpdate(connection, queries.getQuery("delete.group"), username, group);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error deleting user from group", e);
        }
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void addGroupRole(String group, String role) {

        LOGGER.info("addGroupRole group={}, role={}", group, role);
        // A group's roles are stored as roles of the pseudo-name "_g_:"+group, so group admins
        // with role edit gives the role row ("_g_:admins", "edit"). Failures arrive as
        // RuntimeException through addRole(String, String).
        addRole("_g_:" + group, role);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public void deleteGroupRole(String group, String role) {

        LOGGER.info("deleteGroupRole group={}, role={}", group, role);
        // Mirror of addGroupRole: deletes the role row held by "_g_:"+group.
        deleteRole("_g_:" + group, role);
    }
    //--------------------------------------------------------------------------------------------------
    @Override
    public Map<GroupPrincipal, String> listGroups() {

        LOGGER.info("listGroups");

        try(Connection connection = dataSource.getConnection()) {
            Map<GroupPrincipal, String> result = new HashMap<>();
            // For each group name, a second query runs on the same open connection.
            for (String group : rawSelect(connection, queries.getQuery("query.groups"))) {
                // The value is the group's direct role strings combined by StringUtil.implode with
                // ",". Unlike listRoles(Principal), nested "_g_:" entries are not expanded and
                // stay in the text as they are.
                result.put(new GroupPrincipal(group),
                        StringUtil.implode(",", rawSelect(connection, queries.getQuery("query.roles_of_user_or_group"), "_g_:" + group)));
            }

            // An empty group result gives an empty map, never null.
            return result;

        } catch (SQLException e) {
            throw new RuntimeException("Error listing groups", e);
        }
    }
    //--------------------------------------------------------------------------------------------------
    public void createGroup(String group) {
        LOGGER.info("createGroup group={}",group);
        // Always throws after logging, so groups cannot be created through this engine.
        throw new UnsupportedOperationException("Create group is not supported by this identity provider.");
    }
    //--------------------------------------------------------------------------------------------------


} // JDBCBackingEngine
