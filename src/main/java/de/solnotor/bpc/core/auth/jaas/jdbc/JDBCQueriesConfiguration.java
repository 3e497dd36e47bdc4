package de.solnotor.bpc.core.auth.jaas.jdbc;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SQL statements of the JDBC backing engine, by key. Each one can be replaced by an option
 * of the same key (e.g. "query.user"); the defaults work on these tables:
 * <pre>
 * BPC_USERS       (USERNAME, PASSWORD, FIRSTNAME, LASTNAME, EMAIL)
 * BPC_USER_ROLES  (USERNAME, ROLENAME)   -- USERNAME "_g_:" + group holds the roles of a group,
 *                                           ROLENAME "_g_:" + group makes a user inherit them
 * BPC_USER_GROUPS (USERNAME, GROUPNAME)  -- a member inherits the roles of the group as well
 * </pre>
 * The "?" placeholders take the values in the order the engine passes them.
 */
public class JDBCQueriesConfiguration {

    private static final Map<String, String> DEFAULT_QUERIES;

    static {
        // Read-only once built, so every instance starts from the same defaults.
        Map<String, String> q = new LinkedHashMap<>();
        q.put("query.user", "SELECT USERNAME, FIRSTNAME, LASTNAME, EMAIL FROM BPC_USERS WHERE USERNAME = ?");
        q.put("query.users", "SELECT USERNAME, FIRSTNAME, LASTNAME, EMAIL FROM BPC_USERS ORDER BY USERNAME");
        q.put("query.pwd", "SELECT PASSWORD FROM BPC_USERS WHERE USERNAME = ?");
        // Rows whose ROLENAME starts with "_g_:" refer to groups rather than naming a role, so
        // they are left out of the list of all roles.
        q.put("query.roles", "SELECT DISTINCT ROLENAME FROM BPC_USER_ROLES WHERE SUBSTR(ROLENAME, 1, 4) <> '_g_:' ORDER BY ROLENAME");
        // Group memberships come back as "_g_:" + group next to the direct roles. For example, a
        // user in group "ops" with role "admin" gives "admin" and "_g_:ops". UNION ALL keeps
        // duplicates.
        q.put("query.roles_of_user_or_group", "SELECT R.ROLENAME FROM (SELECT USERNAME, ROLENAME FROM BPC_USER_ROLES"
                + " UNION ALL SELECT USERNAME, CONCAT('_g_:', GROUPNAME) FROM BPC_USER_GROUPS) R WHERE R.USERNAME = ?");
        q.put("query.groups", "SELECT DISTINCT GROUPNAME FROM BPC_USER_GROUPS ORDER BY GROUPNAME");
        q.put("query.groups_of_user", "SELECT GROUPNAME FROM BPC_USER_GROUPS WHERE USERNAME = ?");
        q.put("insert.user", "INSERT INTO BPC_USERS (USERNAME, PASSWORD, FIRSTNAME, LASTNAME, EMAIL) VALUES (?, ?, ?, ?, ?)");
        q.put("insert.role", "INSERT INTO BPC_USER_ROLES (USERNAME, ROLENAME) VALUES (?, ?)");
        q.put("insert.group", "INSERT INTO BPC_USER_GROUPS (USERNAME, GROUPNAME) VALUES (?, ?)");
        q.put("update.pwd", "UPDATE BPC_USERS SET PASSWORD = ? WHERE USERNAME = ?");
        q.put("update.user", "UPDATE BPC_USERS SET FIRSTNAME = ?, LASTNAME = ?, EMAIL = ? WHERE USERNAME = ?");
        q.put("delete.user", "DELETE FROM BPC_USERS WHERE USERNAME = ?");
        q.put("delete.roles", "DELETE FROM BPC_USER_ROLES WHERE USERNAME = ?");
        q.put("delete.groups", "DELETE FROM BPC_USER_GROUPS WHERE USERNAME = ?");
        q.put("delete.role", "DELETE FROM BPC_USER_ROLES WHERE USERNAME = ? AND ROLENAME = ?");
        q.put("delete.group", "DELETE FROM BPC_USER_GROUPS WHERE USERNAME = ? AND GROUPNAME = ?");
        DEFAULT_QUERIES = Collections.unmodifiableMap(q);
    }

    /**
     * Each instance starts with its own copy of the defaults, so an override never changes another
     * configuration.
     */
    private final Map<String, String> queries = new HashMap<>(DEFAULT_QUERIES);

    /**
     * @param options e.g. the options of the login module; entries with a query key replace the
     *                default statement. May be null.
     */
    public JDBCQueriesConfiguration(Map<String, ?> options) {
        if (options != null) {
            // Only keys that have a default are read. Other options are ignored, and the set of
            // keys never grows.
            for (String key : DEFAULT_QUERIES.keySet()) {
                Object value = options.get(key);
                // A value that is not a String, or that is blank, keeps the default statement.
                if (value instanceof String && !((String) value).isBlank()) {
                    queries.put(key, (String) value);
                }
            }
        }
    }

    /**
     * @throws IllegalArgumentException for an unknown key
     */
    public String getQuery(String key) {
        String query = queries.get(key);
        // Every known key has a statement, so null only occurs for a key without a default.
        if (query == null) throw new IllegalArgumentException("Unknown JDBC query key '" + key + "'");
        return query;
    }
}
