package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps the fields of the date, number and boolean columns of a query result in the target index
 * with the matching types before documents are written, so the first document does not decide
 * them (a date read as text, say). Fields the index maps already are left as they are. This is
 * done once until {@link #reset()}, which is called when the index is created anew.
 */
public class OpenSearchIndexMappingUpdater {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchIndexMappingUpdater.class);

    private final String replicationJobId;
    private final ReplicationTarget target;
    /**
     * Guarded by this object's monitor. Cleared only by reset.
     */
    private boolean updated;

    public OpenSearchIndexMappingUpdater(String replicationJobId, ReplicationTarget target) {
        this.replicationJobId = replicationJobId;
        this.target = target;
    }

    public synchronized void reset() {
        this.updated = false;
    }

    /**
     * Updates the mapping of the target index for the columns of the result, unless done already.
     */
    public synchronized void using(OpenSearchService oss, ResultSet rs) throws SQLException {
        if (this.updated) {
            return;
        }
        updateMapping(oss, this.target.getIndex(), rs.getMetaData());
        // This is set even when the mapping update failed and was only logged, so it is not tried
        // again until reset. An SQLException leaves it false, so the next result tries again.
        this.updated = true;
    }

    /**
     * Maps the not yet mapped fields of the columns in the index. A failure is logged, as the
     * documents can be written with dynamic mappings as well.
     */
    public void updateMapping(OpenSearchService oss, String indexName, ResultSetMetaData metaData) throws SQLException {
        // Field names are compared after the converter has run, because the index knows the
        // converted names and not the column labels.
        Map<String, String> mappedFields = oss.getFieldsTypeMapping(indexName);
        DbColumnNamesToOpenSearchFieldNamesConverter converter = this.target.getDbColumnNamesToOpenSearchFieldNamesConverter();
        Map<String, Object> properties = new LinkedHashMap<>();
        // JDBC columns are numbered from 1.
        for (int column = 1; column <= metaData.getColumnCount(); column++) {
            String fieldName = converter.convert(metaData.getColumnLabel(column));
            String type = fieldTypeOf(metaData, column);
            // A field that is mapped already is skipped, so the update never tries to change the
            // type of an existing field. Columns with no type here are left to the dynamic
            // mapping.
            if (type != null && !mappedFields.containsKey(fieldName)) {
                properties.put(fieldName, Map.of("type", type));
            }
        }
        // Without new fields no request is sent.
        if (properties.isEmpty()) {
            return;
        }
        LOGGER.info("{}: Mapping the fields {} of the index '{}'.", this.replicationJobId, properties, indexName);
        try {
            oss.updateIndexMapping(indexName, Map.of("properties", properties));
        } catch (OpenSearchRelatedException ex) {
            LOGGER.warn("{}: Failed to update the mapping of the index '{}'.", this.replicationJobId, indexName, ex);
        }
    }

    /**
     * @return the OpenSearch type of the column, or null to leave it to the dynamic mapping
     */
    private static String fieldTypeOf(ResultSetMetaData metaData, int column) throws SQLException {
        switch (metaData.getColumnType(column)) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "date";
            case Types.BIT:
            case Types.BOOLEAN:
                return "boolean";
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return "long";
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return "double";
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Whole numbers only with a known precision that fits a long.
                int precision = metaData.getPrecision(column);
                // For example, NUMERIC(10,0) gives "long". NUMERIC(19,0) gives "double", because
                // 19 digits can exceed Long.MAX_VALUE, about 9.22e18. NUMERIC(10,2) gives
                // "double", and so does an unknown precision of 0.
                return metaData.getScale(column) == 0 && precision > 0 && precision <= 18 ? "long" : "double";
            default:
                return null;
        }
    }
}
