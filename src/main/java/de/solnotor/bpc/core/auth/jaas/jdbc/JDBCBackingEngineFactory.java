package de.solnotor.bpc.core.auth.jaas.jdbc;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.core.CoreModule;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Builds the engine of the "jdbc" JAAS realm. The data source is the one the identity provider
 * settings name (identityProvider_jdbc_dataSource), taken from the DatabaseManager on each build,
 * so a settings change applies to the next engine. The realm's options give the password
 * encryption (Karaf's "encryption.*" options) and may replace the default queries.
 */
public class JDBCBackingEngineFactory implements BackingEngineFactory {

    private static final Logger LOGGER = LogManager.getLogger(JDBCBackingEngineFactory.class);

    @Override
    public String getModuleClass() {
        return JDBCLoginModule.class.getName();
    }

    /**
     * @param options the options of the realm's login module, with the BundleContext under its
     *                class name as Karaf passes it
     * @throws IllegalStateException when the data source cannot be found
     */
    @Override
    public JDBCBackingEngine build(Map<String, ?> options) {
        // Karaf passes the BundleContext in the options under its class name, and the settings and
        // the tracker both depend on it.
        BundleContext bundleContext = (BundleContext) options.get(BundleContext.class.getName());
        // The tracker is closed when the build ends, so the DatabaseManager is looked up again for
        // every engine and a changed data source setting applies to the next build.
        try (BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class)) {
            String dataSourceName = CoreModule.getCurrentIdentityProviderConfiguration(bundleContext).getJdbcDatasource();
            LOGGER.debug("build dataSourceName={}", dataSourceName);
            DataSource dataSource = databaseManagerTracker.getService().getDataSource(dataSourceName);
            return new JDBCBackingEngine(dataSource, new EncryptionSupport(options), new JDBCQueriesConfiguration(options));
        } catch (Exception ex) {
            // Every failure while building, including the settings lookup, ends here as an
            // IllegalStateException that keeps the cause.
            throw new IllegalStateException("The data source of the JDBC identity provider is not available.", ex);
        }
    }
}
