package de.solnotor.bpc.core.opensearch.migration;

/**
 * An index taking part in a migration: its concrete name and the alias it is (or will be)
 * reached by.
 */
public class IndexToMigrate {

    private final String alias;
    private final String name;

    /**
     * Both values are kept as given, null included. The migrator makes a fresh pair for each step,
     * with the same alias.
     */
    public IndexToMigrate(final String alias, final String name) {
        this.alias = alias;
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "IndexToMigrate{alias='" + alias + "', name='" + name + "'}";
    }
}
