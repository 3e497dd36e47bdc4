package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.replicator.DatabaseProduct.Identifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Turns the current row of a result set into the source of its document: one field per column
 * (named by the converter), dates formatted for OpenSearch, file columns as base64 in the field
 * the attachments pipeline reads (only when files are synced), then the lookup joins added.
 */
public class DbResultSetToJsonConverter {

    /**
     * The field the attachments pipeline of the target index extracts.
     */
    public static final String ATTACHMENT_FIELD = "data";

    private final OpenSearchService oss;
    private final DbColumnNamesToOpenSearchFieldNamesConverter fieldNamesConverter;
    private final LookupJoins lookupJoins;
    private final VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor;

    /**
     * @param dbIdentifier                the database the rows come from
     * @param lookupJoins                 may be null
     * @param vamSpecificXmlTypeProcessor may be null; without it XML columns are kept as text
     */
    public DbResultSetToJsonConverter(Identifier dbIdentifier, OpenSearchService oss,
            DbColumnNamesToOpenSearchFieldNamesConverter fieldNamesConverter, LookupJoins lookupJoins,
            VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor) {
        this.oss = oss;
        this.fieldNamesConverter = fieldNamesConverter;
        this.lookupJoins = lookupJoins;
        this.vamSpecificXmlTypeProcessor = vamSpecificXmlTypeProcessor;
    }

    /**
     * @param dateFieldColumnsCalendar the zone of the date columns other than the last update
     *                                 column, or null
     * @param lastUpdateColumnCalendar the zone of the last update column, or null
     */
    public XContentBuilder resultToJsonObject(ResultSet rs, boolean syncFiles, boolean unzipSyncedFiles, Calendar dateFieldColumnsCalendar,
            String lastUpdateColumn, Calendar lastUpdateColumnCalendar) throws SQLException, IOException, OpenSearchRelatedException {
        // LinkedHashMap keeps the column order. A later column mapped to the same field overwrites
        // the earlier value.
        Map<String, Object> document = new LinkedHashMap<>();
        ResultSetMetaData metaData = rs.getMetaData();
        for (int column = 1; column <= metaData.getColumnCount(); column++) {
            // The label is used, so a column alias from the query applies, also for the last
            // update column match below.
            String columnName = metaData.getColumnLabel(column);
            String fieldName = this.fieldNamesConverter.convert(columnName);
            switch (metaData.getColumnType(column)) {
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP: {
                    Calendar calendar = columnName.equalsIgnoreCase(lastUpdateColumn) ? lastUpdateColumnCalendar : dateFieldColumnsCalendar;
                    Timestamp timestamp = calendar != null ? rs.getTimestamp(column, calendar) : rs.getTimestamp(column);
                    document.put(fieldName, this.oss.formatForOpenSearch(timestamp));
                    break;
                }
                case Types.TIME_WITH_TIMEZONE:
                case Types.TIMESTAMP_WITH_TIMEZONE: {
                    // These values carry their own offset, so no calendar is applied.
                    OffsetDateTime dateTime = rs.getObject(column, OffsetDateTime.class);
                    document.put(fieldName, dateTime == null ? null : this.oss.formatForOpenSearch(dateTime.toInstant()));
                    break;
                }
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB: {
                    // Only the first non-null binary column becomes the attachment. Binary columns
                    // never get a field of their own and are dropped when files are not synced. A
                    // column mapped to "data" ahead of it blocks the attachment; one after it
                    // overwrites it.
                    if (syncFiles && !document.containsKey(ATTACHMENT_FIELD)) {
                        byte[] content = rs.getBytes(column);
                        if (content != null) {
                            document.put(ATTACHMENT_FIELD, Base64.getEncoder().encodeToString(unzipSyncedFiles ? unzip(content) : content));
                        }
                    }
                    break;
                }
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                case Types.CLOB:
                case Types.NCLOB:
                    document.put(fieldName, rs.getString(column));
                    break;
                case Types.SQLXML: {
                    SQLXML xml = rs.getSQLXML(column);
                    String text = xml == null ? null : xml.getString();
                    // The processor runs only on non-null text.
                    document.put(fieldName, text != null && this.vamSpecificXmlTypeProcessor != null
                            ? this.vamSpecificXmlTypeProcessor.process(fieldName, text) : text);
                    break;
                }
                default: {
                    Object value = rs.getObject(column);
                    // Numbers, booleans and strings stay as they are; any other value is stored as
                    // its toString text.
                    document.put(fieldName, value == null || value instanceof Number || value instanceof Boolean || value instanceof String
                            ? value : value.toString());
                    break;
                }
            }
        }
        if (this.lookupJoins != null) {
            // Runs after all columns are in place, on the whole document.
            this.lookupJoins.apply(this.oss, document);
        }
        return XContentFactory.jsonBuilder().map(document);
    }

    /**
     * @return the content of the first entry if the content is a zip archive, else the content
     */
    private static byte[] unzip(byte[] content) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            // ZipInputStream finds no entry in data that is not a zip archive, nor in an empty
            // archive; both come back unchanged.
            if (zip.getNextEntry() == null) {
                return content;
            }
            // Only the first entry is returned; later entries are ignored.
            return zip.readAllBytes();
        }
    }
}
