package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.io.IOException;
import java.util.Dictionary;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Gives the JDBC data sources configured in the ConfigurationAdmin, in the form of the Karaf
 * (pax-jdbc) data source configurations: a configuration with the PID "org.ops4j.datasource" plus
 * a suffix (e.g. the file etc/org.ops4j.datasource-replication.cfg) with the properties
 * "dataSourceName", "url", "user", "password" and optionally "osgi.jdbc.driver.class".
 */
public class DatabaseManagerImpl implements DatabaseManager, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(DatabaseManagerImpl.class);

    public static final String DATA_SOURCE_PID_PREFIX = "org.ops4j.datasource";
    public static final String PROPERTY_DATA_SOURCE_NAME = "dataSourceName";
    public static final String PROPERTY_URL = "url";
    public static final String PROPERTY_USER = "user";
    public static final String PROPERTY_PASSWORD = "password";
    public static final String PROPERTY_DRIVER_CLASS = "osgi.jdbc.driver.class";

    private final BundleContext bundleContext;
    private final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;

    public DatabaseManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * @return a data source opening a new connection on each call
     */
    @Override
    public DataSource getDataSource(String dataSourceName) throws DataSourceNotFoundException {
        Configuration configuration;
        try {
            configuration = getDataSourceConfiguration(dataSourceName);
        } catch (IOException | InvalidSyntaxException ex) {
            LOGGER.error("Failed to read the configuration of the data source '{}'.", dataSourceName, ex);
            throw new DataSourceNotFoundException(dataSourceName);
        }
        Dictionary<String, Object> properties = configuration == null ? null : configuration.getProperties();
        if (properties == null || properties.get(PROPERTY_URL) == null) {
            throw new DataSourceNotFoundException(dataSourceName);
        }
        return new DriverManagerDataSource(stringOf(properties.get(PROPERTY_URL)), stringOf(properties.get(PROPERTY_USER)),
                stringOf(properties.get(PROPERTY_PASSWORD)), stringOf(properties.get(PROPERTY_DRIVER_CLASS)));
    }

    @Override
    public Configuration getDataSourceConfiguration(String dataSourceName) throws IOException, InvalidSyntaxException {
        if (dataSourceName == null) {
            return null;
        }
        ConfigurationAdmin configurationAdmin;
        try {
            configurationAdmin = this.configurationAdminTracker.getService();
        } catch (ServiceNotFoundException ex) {
            throw new IOException("The ConfigurationAdmin service is not available.", ex);
        }
        String filter = "(&(" + org.osgi.framework.Constants.SERVICE_PID + "=" + DATA_SOURCE_PID_PREFIX + "*)("
                + PROPERTY_DATA_SOURCE_NAME + "=" + escapeFilterValue(dataSourceName) + "))";
        Configuration[] configurations = configurationAdmin.listConfigurations(filter);
        return configurations == null || configurations.length == 0 ? null : configurations[0];
    }

    private static String stringOf(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Escapes the characters with a meaning in LDAP filters.
     */
    private static String escapeFilterValue(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }
}
