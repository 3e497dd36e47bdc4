package de.solnotor.bpc.api.db.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when there is no data source with the requested name.
 */
public class DataSourceNotFoundException extends SystemException {
    public DataSourceNotFoundException(String dataSourceName) {
        // The key "dataSource" matches the ${dataSource} placeholder; the error code is fixed.
        super(BpcErrorCode.DATABASE_DATASOURCE_NOT_FOUND, "Data source '${dataSource}' not found.",
                MapUtil.mapOf("dataSource", dataSourceName));
    }
}
