package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.util.MapUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Migrates the BPC indices (reached by their aliases) from the model version stored in their
 * meta data up to the model version of this core, by running the registered migrations in the
 * order of their model versions. Each migration writes a new index and moves the alias to it.
 */
public class BpcIndicesMigrator {

    private static final Logger LOGGER = LogManager.getLogger(BpcIndicesMigrator.class);

    private static final String BPC_CONFIGURATION_INDEX = ModuleManagerImpl.BPC_CONFIG_INDEX;
    private static final String BPC_NOTIFICATION_INDEX = "bpc-notification";
    private static final String BPC_AUDITLOG_INDEX = "bpc-auditlog";

    /**
     * A bpc-configuration index below 17 gets no pending migrations and stays as it is. An index
     * at 17 is raised to 18 by the one registered migration.
     */
    private static final int LOWEST_SUPPORTED_MODEL_VERSION_OF_BPC_CONFIGURATION_INDEX = 17;
    private static final int CURRENT_MODEL_VERSION_OF_BPC_CONFIGURATION_INDEX = 18;

    private final OpenSearchService oss;

    /**
     * Alias to its migrations, ordered by the model version they migrate to.
     */
    private final Map<String, List<AllSearchHitsMigration>> migrations;

    public BpcIndicesMigrator(final OpenSearchService oss) {
        this.oss = oss;
        // Map.of throws on duplicate keys, so the three alias names must differ. Each list must be
        // in ascending model version, because migrateIndex runs the migrations in list order.
        this.migrations = Map.of(
                BPC_CONFIGURATION_INDEX, List.of(new BpcConfigurationIndexMigrationFromModelVersion17To18(oss)),
                BPC_NOTIFICATION_INDEX, List.of(),
                BPC_AUDITLOG_INDEX, List.of()
        );
    }

    /**
     * @return the model version of the bpc-configuration index this core works with
     */
    public static int getCurrentModelVersionOfBpcConfigurationIndex() {
        return CURRENT_MODEL_VERSION_OF_BPC_CONFIGURATION_INDEX;
    }

    /**
     * @return the lowest model version of a bpc-configuration index that can be migrated to the
     * current one
     */
    public static int getLowestSupportedModelVersionOfBpcConfigurationIndex() {
        return LOWEST_SUPPORTED_MODEL_VERSION_OF_BPC_CONFIGURATION_INDEX;
    }

    public void migrateBpcConfigurationIndex() throws IndexMigrationException {
        migrateIndex(BPC_CONFIGURATION_INDEX);
    }

    public void migrateBpcNotificationIndex() throws IndexMigrationException {
        migrateIndex(BPC_NOTIFICATION_INDEX);
    }

    public void migrateBpcAuditlogIndex() throws IndexMigrationException {
        migrateIndex(BPC_AUDITLOG_INDEX);
    }

    /**
     * @return whether one of the aliases is of an index this migrator migrates
     */
    public boolean isMigratableIndex(final Set<String> aliases) {
        return aliases.stream().anyMatch(this.migrations::containsKey);
    }

    /**
     * @return whether the index behind one of the aliases has a model version that a registered
     * migration must still raise
     */
    public boolean mustBeMigrated(final Set<String> aliases) {
        for (String alias : aliases) {
            // The containsKey check comes first because pendingMigrations looks the alias up in
            // the map and would get null for an alias it does not hold.
            if (this.migrations.containsKey(alias) && !pendingMigrations(alias, this.oss.getModelVersion(alias)).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The migrations to a higher model version than the given one; none if the model version is
     * unknown (-1) or, for bpc-configuration, below the lowest supported one.
     */
    private List<AllSearchHitsMigration> pendingMigrations(final String alias, final int modelVersion) {
        // && binds tighter than ||. Any negative version gives no migrations; a low one gives none
        // only for bpc-configuration.
        if (modelVersion < 0 || BPC_CONFIGURATION_INDEX.equals(alias) && modelVersion < LOWEST_SUPPORTED_MODEL_VERSION_OF_BPC_CONFIGURATION_INDEX) {
            return List.of();
        }
        // The filter keeps list order, so the migrations still run from lowest to highest.
        return this.migrations.get(alias).stream()
                .filter(migration -> migration.getNewModelVersion() > modelVersion)
                .collect(Collectors.toList());
    }

    private void migrateIndex(final String alias) throws IndexMigrationException {
        String oldIndexName;
        try {
            oldIndexName = this.oss.getBpcIndexNameForAlias(alias);
        } catch (OpenSearchRelatedException ex) {
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_UNEXPECTED_ERROR, "Index migration failed: ${error}", MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
        }
        // An empty name means no index has this alias, so nothing is migrated.
        if (oldIndexName.isEmpty()) {
            LOGGER.info("No index with the alias '{}' to migrate", alias);
            return;
        }

        int modelVersion = this.oss.getModelVersion(oldIndexName);
        List<AllSearchHitsMigration> pendingMigrations = pendingMigrations(alias, modelVersion);
        LOGGER.info("Index '{}' of alias '{}' has model version {}, {} migration(s) to run", oldIndexName, alias, modelVersion, pendingMigrations.size());

        // Each step reads the index the previous step wrote. Example: from model version 17, only
        // the migration to 18 is pending and runs once.
        for (AllSearchHitsMigration migration : pendingMigrations) {
            IndexToMigrate oldIndex = new IndexToMigrate(alias, oldIndexName);
            IndexToMigrate newIndex = new IndexToMigrate(alias, this.oss.newIndexNameForAlias(alias));
            migration.migrate(oldIndex, newIndex);
            LOGGER.info("Migrated the alias '{}' from '{}' to '{}' with model version {}", alias, oldIndex.getName(), newIndex.getName(), migration.getNewModelVersion());
            // The next migration must start from the index just written, not from the one the
            // alias pointed to at first.
            oldIndexName = newIndex.getName();
        }
    }
}
