package de.solnotor.bpc.core.replicator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The id of the document of a database record: the values of its id columns, joined with "_".
 */
public final class OpenSearchRecordID {

    public static final String SEPARATOR = "_";

    private OpenSearchRecordID() {
    }

    /**
     * Values are joined in the order of idColumns, so 12 and "A" give "12_A". An empty list gives
     * "". A null value is appended as "null".
     */
    public static String create(ResultSet rs, List<String> idColumns) throws SQLException {
        StringBuilder id = new StringBuilder();
        for (String idColumn : idColumns) {
            if (id.length() > 0) {
                id.append(SEPARATOR);
            }
            id.append(rs.getString(idColumn));
        }
        return id.toString();
    }
}
