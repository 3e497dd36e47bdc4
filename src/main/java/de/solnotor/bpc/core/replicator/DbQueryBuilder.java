package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.replicator.DatabaseProduct.Identifier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Builds a query from a template: placeholders like "$TABLE" are replaced by identifiers from the
 * job settings (values are bound as parameters by the caller), and a configured common table
 * expression is put in front under the name of the table, so the query reads it like a table.
 */
public class DbQueryBuilder {

    private String commonTableExpressionName;
    private String commonTableExpressionQuery;
    private String query;
    private Map<String, String> placeHolders;

    /**
     * @param dbIdentifier the database the query is for; the built syntax ("WITH name AS (...)")
     *                     is the same for all of them
     */
    public DbQueryBuilder(Identifier dbIdentifier) {
    }

    /**
     * @param name  the name the query refers to
     * @param query the query of the expression, or null for none
     */
    public DbQueryBuilder withCommonTableExpressionQuery(String name, String query) {
        this.commonTableExpressionName = name;
        this.commonTableExpressionQuery = query;
        return this;
    }

    public DbQueryBuilder withQuery(String query) {
        this.query = query;
        return this;
    }

    public DbQueryBuilder withPlaceHolders(Map<String, String> placeHolders) {
        this.placeHolders = placeHolders;
        return this;
    }

    public String build() {
        String result = this.query;
        if (this.placeHolders != null) {
            // Longer placeholders first, so one that starts like another is not cut.
            List<String> names = new ArrayList<>(this.placeHolders.keySet());
            names.sort(Comparator.comparingInt(String::length).reversed());
            for (String name : names) {
                // A literal replace of every occurrence, e.g. both $LASTUPDATE_COLUMN in one
                // query. Values go in as they are, without quoting, and a null value throws.
                result = result.replace(name, this.placeHolders.get(name));
            }
        }
        if (this.commonTableExpressionQuery != null) {
            // Placeholders are replaced before this, so the expression's query is used as given.
            // Its name is the table name, so $TABLE in the query reads the expression.
            result = "WITH " + this.commonTableExpressionName + " AS (" + this.commonTableExpressionQuery + ") " + result;
        }
        return result;
    }
}
