/*
 * Tests the jdbc JAAS realm on a PostgreSQL database on the local host. Before all tests it
 * recreates three tables holding two users and registers a data source through ConfigurationAdmin.
 * After all tests it deletes that data source and drops the tables. Most tests switch to the realm
 * with IdentityProviderSwitch, which goes back to the karaf realm on close, and then sign in over
 * HTTP or manage users through the JaasProvider. One test drives a JDBCBackingEngine directly, and
 * one checks validation of a data source name that does not exist.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.Http;
import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.auth.IdentityProviderInstanceType;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.IdentityProviderSwitch;
import de.solnotor.bpc.core.auth.jaas.JaasProvider;
import de.solnotor.bpc.core.db.DriverManagerDataSource;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/** The "jdbc" JAAS realm on the PostgreSQL of the tests (tables of the default queries). */
class JDBCRealmTest {

    /**
     * The direct SQL setup and the registered data source use the same database and credentials,
     * so the realm sees the tables created here.
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/bpc";
    private static final String DATA_SOURCE = "trealm";
    /**
     * Kept so dropDatabase can delete the configuration it created.
     */
    private static Configuration dataSource;

    @BeforeAll
    static void database() throws Exception {
        // Dropping first lets setup run again after an aborted run; dora gets LOGGERS_ADMIN, otto
        // only bpcNoFrontend, and the groups table starts empty.
        sql("DROP TABLE IF EXISTS BPC_USERS, BPC_USER_ROLES, BPC_USER_GROUPS",
                "CREATE TABLE BPC_USERS (USERNAME VARCHAR(64) PRIMARY KEY, PASSWORD VARCHAR(255), FIRSTNAME VARCHAR(64), LASTNAME VARCHAR(64), EMAIL VARCHAR(128))",
                "CREATE TABLE BPC_USER_ROLES (USERNAME VARCHAR(64), ROLENAME VARCHAR(64))",
                "CREATE TABLE BPC_USER_GROUPS (USERNAME VARCHAR(64), GROUPNAME VARCHAR(64))",
                "INSERT INTO BPC_USERS VALUES ('dora', 'secret', 'Dora', 'Brandt', 'dora@example.com'), ('otto', 'otto', 'Otto', 'Keller', '')",
                "INSERT INTO BPC_USER_ROLES VALUES ('dora', 'LOGGERS_ADMIN'), ('otto', 'bpcNoFrontend')");
        // The configuration's PID is the prefix org.ops4j.datasource- followed by DATA_SOURCE;
        // update stores the name, URL and credentials under it, and jdbcRealm later names that
        // same data source.
        dataSource = TestProgram.service(ConfigurationAdmin.class).getConfiguration("org.ops4j.datasource-" + DATA_SOURCE, null);
        dataSource.update(new Hashtable<>(Map.of("dataSourceName", DATA_SOURCE, "url", URL, "user", "bpc", "password", "bpc")));
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        dataSource.delete();
        sql("DROP TABLE IF EXISTS BPC_USERS, BPC_USER_ROLES, BPC_USER_GROUPS");
    }

    private static void sql(String... statements) throws Exception {
        // All statements run in order on one connection, which JDBC opens in auto-commit mode, so
        // each statement takes effect at once.
        try (Connection connection = DriverManager.getConnection(URL, "bpc", "bpc"); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Passes only the data source setting; IdentityProviderSwitch.use adds the provider name
     * "jdbc", which is stored after it.
     */
    private static IdentityProviderSwitch jdbcRealm() throws Exception {
        return IdentityProviderSwitch.use(JaasProvider.JDBC, Map.of(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_JDBC_DATASOURCE, DATA_SOURCE));
    }

    /**
     * Turns roles and organisations into their names so they can be compared with plain string
     * sets; any item that is not a Role is cast to Organisation.
     */
    private static Set<String> names(Set<?> items) {
        return items.stream().map(item -> item instanceof Role role ? role.getName() : ((Organisation) item).getName()).collect(Collectors.toSet());
    }

    @Test
    void usersOfTheTableSignIn() throws Exception {
        try (IdentityProviderSwitch ignored = jdbcRealm()) {
            Http dora = new Http();
            assertEquals(200, dora.signIn("loggers/all", "dora", "secret").statusCode());
            assertEquals(200, dora.get("loggers/all").statusCode(), "the session cookie");
            assertEquals(401, new Http().signIn("loggers/all", "dora", "wrong").statusCode());
            assertEquals(401, new Http().signIn("loggers/all", "nobody", "secret").statusCode());
            // A correct password gives 403 here, not 401, because the user's only role is
            // bpcNoFrontend.
            assertEquals(403, new Http().signIn("loggers/all", "otto", "otto").statusCode(), "bpcNoFrontend");
        }
        // After close, the switch has restored the previous realm, which does not know the users
        // in the table.
        assertEquals(401, new Http().signIn("loggers/all", "dora", "secret").statusCode(), "the karaf realm again");
    }

    @Test
    void usersRolesAndOrganisationsAreManagedInTheTables() throws Exception {
        try (IdentityProviderSwitch jdbc = jdbcRealm()) {
            JaasProvider provider = jdbc.provider();
            // The last argument is the password, so "first" is the password erik signs in with
            // until the update below.
            provider.addUser(UserFactory.getUser("erik", "erik", "Erik", "Lang", "erik@example.com"), "first");
            // The user is deleted in finally, so a failed assertion still leaves the tables as
            // setup made them.
            try {
                User erik = provider.getUser("erik");
                assertEquals(List.of("Erik", "Lang", "erik@example.com"), List.of(erik.getFirstName(), erik.getLastName(), erik.getEmail()));
                assertEquals(Set.of("dora", "erik", "otto"), provider.getUsers().stream().map(User::getId).collect(Collectors.toSet()));

                provider.addRole("erik", "NOTIFICATION_ADMIN");
                provider.addOrganisation("erik", "sales");
                // Gives the organisation a role; getUserRoles then lists it for erik beside his
                // own role.
                provider.addOrganisationRole("sales", "LOGGERS_ADMIN");
                assertEquals(Set.of("sales"), names(provider.getUserOrganisations("erik")));
                assertEquals(Set.of("sales"), names(provider.getOrganisations()));
                assertEquals(Set.of("NOTIFICATION_ADMIN", "LOGGERS_ADMIN"), names(provider.getUserRoles("erik")), "the organisation's role too");
                // containsAll rather than equality, so roles beyond these three do not fail the
                // check.
                assertTrue(names(provider.getRoles()).containsAll(Set.of("NOTIFICATION_ADMIN", "LOGGERS_ADMIN", "bpcNoFrontend")));

                assertTrue(provider.canUpdateUserPasswords());
                // A wrong old password throws; the update on the next line with the right old
                // password then succeeds, so the stored password was left as it was.
                assertThrows(IdentityProviderException.class, () -> provider.updateUserPassword("erik", "wrong", "second"));
                provider.updateUserPassword("erik", "first", "second");
                assertFalse(provider.checkUserPassword("erik", "first"));
                // erik's own role is NOTIFICATION_ADMIN, so access to loggers/all here comes from
                // the organisation's LOGGERS_ADMIN.
                assertEquals(200, new Http().signIn("loggers/all", "erik", "second").statusCode(), "by the organisation's role");

                // Undoes the assignments in reverse order of adding, after which both of erik's
                // sets must be empty.
                provider.deleteOrganisationRole("sales", "LOGGERS_ADMIN");
                provider.deleteOrganisation("erik", "sales");
                provider.deleteRole("erik", "NOTIFICATION_ADMIN");
                assertEquals(Set.of(), provider.getUserRoles("erik"));
                assertEquals(Set.of(), provider.getUserOrganisations("erik"));
            } finally {
                provider.deleteUser("erik");
            }
            // Checked while still in the jdbc realm: the deleted user is no longer found.
            assertNull(provider.getUser("erik"));
        }
    }

    @Test
    void aUserAddedThroughConnectionsWithoutAutoCommitIsStored() throws Exception {
        // The subclass turns auto-commit off on every connection it hands out, so getUser finds
        // the row only if addUser commits its own work.
        JDBCBackingEngine engine = new JDBCBackingEngine(new DriverManagerDataSource(URL, "bpc", "bpc", null) {
            @Override
            public Connection getConnection() throws SQLException {
                Connection connection = super.getConnection();
                connection.setAutoCommit(false);
                return connection;
            }
        }, new EncryptionSupport(Map.of()), new JDBCQueriesConfiguration(Map.of()));
        engine.addUser("frida", "first");
        try {
            assertNotNull(engine.getUser("frida"));
        } finally {
            engine.deleteUser("frida");
        }
    }

    @Test
    void aDataSourceThatIsNotConfiguredIsRefused() throws Exception {
        var configuration = TestProgram.service(ModuleManager.class).getModuleByClass(BackendConnectionsModule.class)
                .getModuleInstanceById(IdentityProviderInstanceType.NAME).getConfiguration();
        // Validates the provider name together with a data source name that no configuration
        // carries; nothing is stored.
        var validationError = assertThrows(ValidationException.class, () -> TestProgram.service(ModuleManager.class).validateModuleInstanceSettings(
                "backendconnection", IdentityProviderInstanceType.NAME, IdentityProviderInstanceType.NAME, configuration.getSettings().values(),
                List.of(new SimpleSettingImpl(configuration.getSetting(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER), JaasProvider.JDBC),
                        new SimpleSettingImpl(configuration.getSetting(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_JDBC_DATASOURCE), "trealm-missing"))));
        // Only checks that the message contains the key, and prints the whole message if it does
        // not.
        assertTrue(validationError.getMessage().contains("JDBC_DATASOURCE_DOES_NOT_EXIST"), validationError.getMessage());
    }
}
