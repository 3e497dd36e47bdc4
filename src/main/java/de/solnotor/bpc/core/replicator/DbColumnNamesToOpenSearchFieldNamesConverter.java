package de.solnotor.bpc.core.replicator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Names the field of a column: the name configured for it (the column matched ignoring case),
 * else the column name as the database reports it.
 */
public class DbColumnNamesToOpenSearchFieldNamesConverter {

    private final Map<String, String> fieldNamesByLowerCaseColumnName = new HashMap<>();

    /**
     * @param fieldNamesByColumnName column name to field name, may be null
     */
    public DbColumnNamesToOpenSearchFieldNamesConverter(Map<String, Object> fieldNamesByColumnName) {
        if (fieldNamesByColumnName != null) {
            for (Map.Entry<String, Object> entry : fieldNamesByColumnName.entrySet()) {
                // Null values are skipped, so such a column keeps its own name. Keys that differ
                // only in case end up in one entry.
                if (entry.getValue() != null) {
                    this.fieldNamesByLowerCaseColumnName.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue().toString());
                }
            }
        }
    }

    public String convert(String columnName) {
        // The column name must not be null.
        return this.fieldNamesByLowerCaseColumnName.getOrDefault(columnName.toLowerCase(Locale.ROOT), columnName);
    }
}
