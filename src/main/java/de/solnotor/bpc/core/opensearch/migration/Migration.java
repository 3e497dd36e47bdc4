/*
 * Runs one index migration step: it creates a new index, lets a Migrator fill it through the
 * OpenSearch client, records the new model version, refreshes and flushes the new index, moves the
 * alias over from the old index and closes the old one. Any failure is rethrown as an
 * IndexMigrationException, and the new index is deleted unless it already existed before or the
 * alias has already moved to it.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.ResourceAlreadyExistsException;
import org.opensearch.client.RestHighLevelClient;

public class Migration {

    private static final Logger LOGGER = LogManager.getLogger(Migration.class);

    private final OpenSearchService oss;

    public Migration(final OpenSearchService oss) {
        this.oss = oss;
    }

    public OpenSearchService getOpenSearchService() {
        return oss;
    }

    protected void migrate(final IndexToMigrate oldIndex, final IndexToMigrate newIndex, final int newModelVersion, final Migrator migrator) throws IndexMigrationException {
        LOGGER.info("migrate oldIndex={}, newIndex={}, newModelVersion={}, migrator={}", oldIndex, newIndex, newModelVersion, migrator);

        // Starts true, so any failure before the alias move deletes the partly filled new index.
        boolean newIndexMustBeDeleted = true;

        try {
            // A managed alias gets its index through the managed indices handler; otherwise a
            // plain index is created and the old index's mapping is copied onto it before any data
            // goes in.
            if (this.oss.getManagedIndicesHandler().isManagedIndex(newIndex.getAlias())) {
                this.oss.getManagedIndicesHandler().createManagedIndex(newIndex.getAlias(), newIndex.getName(), false);
            } else {
                this.oss.createIndex(newIndex.getName(), null, null, null);
                this.oss.copyIndexMapping(oldIndex.getName(), newIndex.getName());
            }

            migrator.migrate(this.oss.getClient());

            // Version, refresh and flush all happen before the alias move, so readers reaching the
            // index through the alias see it complete and versioned.
            this.oss.setModelVersion(newIndex.getName(), newModelVersion);

            this.oss.refreshIndices(newIndex.getName());
            this.oss.flushIndices(newIndex.getName());

            this.oss.moveAlias(oldIndex.getName(), newIndex.getName());

            // Cleared right after the move, so a failing closeIndex keeps the new index that the
            // alias now points to, while the error is still rethrown.
            newIndexMustBeDeleted = false; // everything went well and the alias has been moved to the new index
            this.oss.closeIndex(oldIndex.getName());

        } catch (ResourceAlreadyExistsException ex) {
            newIndexMustBeDeleted = false; // the new index already existed before, so it must not be deleted
            // The index was there before this call, so it is kept and only the error is reported.
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_INDEX_EXISTS_ALREADY, "Index migration failed. New index '${newIndexName}' for alias '${aliasName}' exists already. Should not be possible!", MapUtil.mapOf("aliasName", newIndex.getAlias(), "newIndexName", newIndex.getName()), ex);
        } catch (Exception ex) {
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_UNEXPECTED_ERROR, "Index migration failed: ${error}", MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
        } finally {
            if (newIndexMustBeDeleted) {
                try {
                    // Delete errors are swallowed so that the IndexMigrationException from the
                    // catch blocks is what reaches the caller.
                    this.oss.deleteIndex(newIndex.getName());
                } catch (Exception ignored) {
                    // nothing to do here
                }
            }
        }
    }

    /**
     * Receives only the client, so an implementation has to know itself which old and new index to
     * read and write.
     */
    public interface Migrator {
        void migrate(RestHighLevelClient osClient) throws OpenSearchRelatedException;
    }

}
