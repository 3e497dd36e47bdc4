package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.admin.cluster.repositories.cleanup.CleanupRepositoryRequest;
import org.opensearch.action.admin.cluster.repositories.cleanup.CleanupRepositoryResponse;
import org.opensearch.action.admin.cluster.repositories.get.GetRepositoriesRequest;
import org.opensearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.opensearch.action.admin.cluster.snapshots.create.CreateSnapshotRequest;
import org.opensearch.action.admin.cluster.snapshots.create.CreateSnapshotResponse;
import org.opensearch.action.admin.cluster.snapshots.delete.DeleteSnapshotRequest;
import org.opensearch.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import org.opensearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.SnapshotClient;
import org.opensearch.snapshots.SnapshotInfo;

/**
 * Creates, lists, deletes and restores the OpenSearch snapshots of a snapshot repository and
 * registers the repository. Restores wait for their completion and never restore the global
 * cluster state.
 */
public class Snapshotter {

    private static final Logger LOGGER = LogManager.getLogger(Snapshotter.class);

    private final OpenSearchService oss;

    public Snapshotter(OpenSearchService oss) {
        this.oss = oss;
    }

    public boolean existsBackupRepository(String repositoryName) throws OpenSearchRelatedException {
        try {
            execute(repositoryName, c -> c.getRepository(new GetRepositoriesRequest(new String[] {repositoryName}), RequestOptions.DEFAULT));
            return true;
        } catch (BackupRepositoryNotFoundException ex) {
            return false;
        }
    }

    /**
     * Registers the repository, or updates it if it exists.
     *
     * @param backupRepositoryDefinition {"type": ..., "settings": {...}}, e.g. {"type": "fs", "settings": {"location": "bpc"}}
     */
    @SuppressWarnings("unchecked")
    public void createBackupRepository(String repositoryName, Map<String, Object> backupRepositoryDefinition) throws OpenSearchRelatedException {
        LOGGER.info("createBackupRepository repositoryName={}, backupRepositoryDefinition={}", repositoryName, backupRepositoryDefinition);
        PutRepositoryRequest request = new PutRepositoryRequest(repositoryName).type((String) backupRepositoryDefinition.get("type"));
        Object settings = backupRepositoryDefinition.get("settings");
        if (settings instanceof Map) {
            request.settings((Map<String, Object>) settings);
        }
        try {
            oss.getClient().snapshot().createRepository(request, RequestOptions.DEFAULT);
        } catch (OpenSearchException | IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * Removes the data of the repository that no snapshot refers to any more.
     */
    public void cleanupBackupRepository(String repositoryName) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        LOGGER.info("cleanupBackupRepository repositoryName={}", repositoryName);
        CleanupRepositoryResponse response = execute(repositoryName, c -> c.cleanupRepository(new CleanupRepositoryRequest(repositoryName), RequestOptions.DEFAULT));
        LOGGER.info("Backup repository '{}' cleaned up: {} blobs with {} bytes deleted.", repositoryName, response.result().blobs(), response.result().bytes());
    }

    public List<BackupSnapshotInfo> getAllSnapshots(String repositoryName) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        List<SnapshotInfo> snapshots = execute(repositoryName,
                c -> c.get(new GetSnapshotsRequest(repositoryName, new String[] {"_all"}), RequestOptions.DEFAULT).getSnapshots());
        List<BackupSnapshotInfo> result = new ArrayList<>();
        for (SnapshotInfo snapshot : snapshots) {
            result.add(new BackupSnapshotInfoImpl(snapshot));
        }
        return result;
    }

    public List<BackupSnapshotInfo> getAllSnapshotsWithPrefix(String repositoryName, String snapshotNamePrefix)
            throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        List<BackupSnapshotInfo> result = new ArrayList<>();
        for (BackupSnapshotInfo snapshot : getAllSnapshots(repositoryName)) {
            if (snapshot.getSnapshotName().asString().startsWith(snapshotNamePrefix)) {
                result.add(snapshot);
            }
        }
        return result;
    }

    /**
     * @return the snapshot, or null if the repository has no snapshot with the name
     */
    public BackupSnapshotInfo getSnapshot(String repositoryName, SnapshotName snapshotName)
            throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        GetSnapshotsRequest request = new GetSnapshotsRequest(repositoryName, new String[] {snapshotName.asString()}).ignoreUnavailable(true);
        List<SnapshotInfo> snapshots = execute(repositoryName, c -> c.get(request, RequestOptions.DEFAULT).getSnapshots());
        return snapshots.isEmpty() ? null : new BackupSnapshotInfoImpl(snapshots.get(0));
    }

    /**
     * Creates the snapshot of the indices (index names or aliases) and waits for its completion.
     *
     * @return the created snapshot, or null if OpenSearch reports none
     */
    public BackupSnapshotInfo createSnapshot(String repositoryName, SnapshotName snapshotName, Set<String> indices)
            throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        LOGGER.info("createSnapshot repositoryName={}, snapshotName={}, indices={}", repositoryName, snapshotName, indices);
        CreateSnapshotRequest request = new CreateSnapshotRequest(repositoryName, snapshotName.asString())
                .indices(indices.toArray(new String[0]))
                .includeGlobalState(false)
                .waitForCompletion(true);
        CreateSnapshotResponse response = execute(repositoryName, c -> c.create(request, RequestOptions.DEFAULT));
        SnapshotInfo snapshotInfo = response.getSnapshotInfo();
        return snapshotInfo == null ? null : new BackupSnapshotInfoImpl(snapshotInfo);
    }

    public void deleteSnapshot(String repositoryName, SnapshotName snapshotName) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        LOGGER.info("deleteSnapshot repositoryName={}, snapshotName={}", repositoryName, snapshotName);
        execute(repositoryName, c -> c.delete(new DeleteSnapshotRequest(repositoryName, snapshotName.asString()), RequestOptions.DEFAULT));
    }

    /**
     * @return the start time of the latest of the snapshots, 0 if there is none
     */
    public long getTimestampOfLatestSnapshot(List<BackupSnapshotInfo> snapshots) {
        long result = 0L;
        for (BackupSnapshotInfo snapshot : snapshots) {
            result = Math.max(result, snapshot.getStartTimeInMillis());
        }
        return result;
    }

    /**
     * Deletes those of the snapshots that started longer ago than the given duration.
     *
     * @return the deleted snapshots
     */
    public List<BackupSnapshotInfo> deleteOldSnapshots(String repositoryName, List<BackupSnapshotInfo> snapshots, long keepBackupsDurationInSeconds)
            throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        List<BackupSnapshotInfo> deletedSnapshots = new ArrayList<>();
        if (snapshots == null) {
            return deletedSnapshots;
        }
        long oldestStartTimeToKeep = System.currentTimeMillis() - keepBackupsDurationInSeconds * 1000L;
        for (BackupSnapshotInfo snapshot : snapshots) {
            if (snapshot.getStartTimeInMillis() < oldestStartTimeToKeep) {
                deleteSnapshot(repositoryName, snapshot.getSnapshotName());
                deletedSnapshots.add(snapshot);
            }
        }
        return deletedSnapshots;
    }

    /**
     * Restores one index of the snapshot under the given name.
     *
     * @param includeAliases whether the restored index gets the aliases it had in the snapshot
     */
    public void restoreSingleSnapshotIndex(String repositoryName, SnapshotName snapshotName, String backupIndexName, String restoreToIndexName,
                                           boolean includeAliases) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        LOGGER.info("restoreSingleSnapshotIndex repositoryName={}, snapshotName={}, backupIndexName={}, restoreToIndexName={}",
                repositoryName, snapshotName, backupIndexName, restoreToIndexName);
        RestoreSnapshotRequest request = newRestoreRequest(repositoryName, snapshotName, includeAliases).indices(backupIndexName);
        if (!backupIndexName.equals(restoreToIndexName)) {
            request.renamePattern(Pattern.quote(backupIndexName)).renameReplacement(Matcher.quoteReplacement(restoreToIndexName));
        }
        restore(repositoryName, request);
    }

    /**
     * Restores all indices of the snapshot under their own names.
     */
    public void restoreAllSnapshotIndices(String repositoryName, SnapshotName snapshotName, boolean includeAliases)
            throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        LOGGER.info("restoreAllSnapshotIndices repositoryName={}, snapshotName={}", repositoryName, snapshotName);
        restore(repositoryName, newRestoreRequest(repositoryName, snapshotName, includeAliases));
    }

    /**
     * Restores all indices of the snapshot, renamed as {@code indexName.replaceAll(renamePattern, renameReplacement)}.
     */
    public void restoreSnapshotIndices(String repositoryName, SnapshotName snapshotName, String renamePattern, String renameReplacement,
                                       boolean includeAliases) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        LOGGER.info("restoreSnapshotIndices repositoryName={}, snapshotName={}, renamePattern={}, renameReplacement={}",
                repositoryName, snapshotName, renamePattern, renameReplacement);
        restore(repositoryName, newRestoreRequest(repositoryName, snapshotName, includeAliases)
                .renamePattern(renamePattern)
                .renameReplacement(renameReplacement));
    }

    private RestoreSnapshotRequest newRestoreRequest(String repositoryName, SnapshotName snapshotName, boolean includeAliases) {
        return new RestoreSnapshotRequest(repositoryName, snapshotName.asString())
                .includeAliases(includeAliases)
                .includeGlobalState(false)
                .waitForCompletion(true);
    }

    private void restore(String repositoryName, RestoreSnapshotRequest request) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        execute(repositoryName, c -> c.restore(request, RequestOptions.DEFAULT));
    }

    /**
     * Runs a call of the snapshot client; a missing repository becomes a
     * {@link BackupRepositoryNotFoundException}, every other failure an {@link OpenSearchRelatedException}.
     */
    private <T> T execute(String repositoryName, SnapshotCall<T> call) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        try {
            return call.execute(oss.getClient().snapshot());
        } catch (OpenSearchException ex) {
            if (String.valueOf(ex.getMessage()).contains("type=repository_missing_exception")) {
                throw new BackupRepositoryNotFoundException(repositoryName);
            }
            throw new OpenSearchRelatedException(ex);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @FunctionalInterface
    private interface SnapshotCall<T> {
        T execute(SnapshotClient snapshotClient) throws IOException;
    }
}
