package de.solnotor.bpc.api.db;

import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;

import java.io.IOException;

import javax.sql.DataSource;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;

/**
 * Gives access to the configured JDBC data sources by name.
 */
public interface DatabaseManager {

    /**
     * Throws DataSourceNotFoundException when no data source has that name, rather than returning
     * null.
     */
    DataSource getDataSource(String dataSourceName) throws DataSourceNotFoundException;

    /**
     * @return the configuration of the data source, or null if there is none with that name
     */
    Configuration getDataSourceConfiguration(String dataSourceName) throws IOException, InvalidSyntaxException;
}
