package de.solnotor.bpc.core.replicator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Tells which database product a connection leads to.
 */
public final class DatabaseProduct {

    /**
     * The database products told apart by their JDBC product names.
     */
    public enum Identifier {
        /**
         * The first entry whose part occurs in the product name wins, in this order. Reordering
         * changes the result for a name that contains two parts.
         */
        POSTGRESQL("postgresql"),
        ORACLE("oracle"),
        MSSQL("microsoft sql server"),
        MARIADB("mariadb"),
        MYSQL("mysql"),
        DB2("db2"),
        H2("h2"),
        OTHER(null);

        private final String productNamePart;

        Identifier(String productNamePart) {
            this.productNamePart = productNamePart;
        }
    }

    private DatabaseProduct() {
    }

    /**
     * @return the product of the connection's database, OTHER for an unknown one
     */
    public static Identifier getIdentifier(Connection connection) throws SQLException {
        String productName = connection.getMetaData().getDatabaseProductName();
        // A null name matches nothing and gives OTHER. Locale.ROOT keeps the lower-casing
        // independent of the default locale.
        String lowerCaseProductName = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
        for (Identifier identifier : Identifier.values()) {
            if (identifier.productNamePart != null && lowerCaseProductName.contains(identifier.productNamePart)) {
                return identifier;
            }
        }
        return Identifier.OTHER;
    }
}
