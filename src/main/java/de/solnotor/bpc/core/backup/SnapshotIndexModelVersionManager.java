package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.MultiGetItemResponse;
import org.opensearch.action.get.MultiGetRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;

/**
 * Keeps the model version of the bpc-configuration index of each backup (snapshot), so it is known
 * without restoring the snapshot. The cache is the OpenSearch index {@link #CACHE_INDEX} with one
 * document per snapshot: id = snapshot name, {"snapshotName": ..., "indexModelVersion": ...}.
 * Snapshots without a cached model version keep an unknown (null) model version.
 */
public class SnapshotIndexModelVersionManager {

    private static final Logger LOGGER = LogManager.getLogger(SnapshotIndexModelVersionManager.class);

    static final String CACHE_INDEX = "bpc-backup-model-versions";

    private final OpenSearchService oss;

    public SnapshotIndexModelVersionManager(OpenSearchService oss) {
        this.oss = oss;
    }

    /**
     * Sets the cached model versions to the snapshots.
     */
    public void setModelVersionsTo(List<BackupSnapshotInfo> snapshotInfos) throws OpenSearchRelatedException {
        // For no snapshots, no request is sent.
        if (snapshotInfos == null || snapshotInfos.isEmpty()) {
            return;
        }
        MultiGetRequest request = new MultiGetRequest();
        for (BackupSnapshotInfo snapshotInfo : snapshotInfos) {
            // There is one get per snapshot, with the document id being the snapshot name.
            request.add(CACHE_INDEX, snapshotInfo.getSnapshotName().asString());
        }

        // A missing cache index only makes the items fail, so every model version stays unknown.
        Map<String, Integer> cachedModelVersions = new HashMap<>();
        for (MultiGetItemResponse item : oss.mget(request, RequestOptions.DEFAULT)) {
            // isFailed is checked first, since a failed item carries no get response.
            if (!item.isFailed() && item.getResponse().isExists()) {
                Object indexModelVersion = item.getResponse().getSourceAsMap().get("indexModelVersion");
                // The JSON number may come back as Integer or Long. Any other type leaves the
                // version unknown.
                if (indexModelVersion instanceof Number) {
                    cachedModelVersions.put(item.getId(), ((Number) indexModelVersion).intValue());
                }
            }
        }

        for (BackupSnapshotInfo snapshotInfo : snapshotInfos) {
            Integer indexModelVersion = cachedModelVersions.get(snapshotInfo.getSnapshotName().asString());
            // A snapshot without a cached version keeps whatever version it already had.
            if (indexModelVersion != null) {
                snapshotInfo.setIndexModelVersion(indexModelVersion);
            }
        }
    }

    public void setModelVersionTo(BackupSnapshotInfo snapshotInfo) throws OpenSearchRelatedException {
        setModelVersionsTo(List.of(snapshotInfo));
    }

    /**
     * Caches the model version of the bpc-configuration index of a snapshot just created, read
     * from that index.
     *
     * @return the model version, or null if the snapshot holds no bpc-configuration index or the
     *         index has no model version
     */
    public Integer addIndexModelVersionToCache(BackupSnapshotInfo snapshotInfo) throws OpenSearchRelatedException {
        String bpcConfigurationIndexName = BackupSnapshotInfoImpl.getBpcConfigurationIndexName(snapshotInfo.getIndices());
        if (bpcConfigurationIndexName == null) {
            return null;
        }
        // A negative value means the index has no model version, so nothing is cached.
        int modelVersion = oss.getModelVersion(bpcConfigurationIndexName);
        if (modelVersion < 0) {
            return null;
        }

        Map<String, Object> source = new HashMap<>();
        source.put("snapshotName", snapshotInfo.getSnapshotName().asString());
        source.put("indexModelVersion", modelVersion);
        try {
            // The id is the snapshot name, so caching the same snapshot again overwrites its
            // document. A missing cache index is passed on as a general failure.
            oss.index(new IndexRequest(CACHE_INDEX).id(snapshotInfo.getSnapshotName().asString()).source(source), RequestOptions.DEFAULT);
        } catch (OpenSearchIndexNotFoundException ex) {
            throw new OpenSearchRelatedException(ex);
        }
        return modelVersion;
    }

    public void deleteIndexModelVersionsFromCache(Set<SnapshotName> snapshotNames) throws OpenSearchRelatedException {
        // Checking for the index avoids a bulk request against a missing index. The catch below
        // still covers the index vanishing between the check and the request.
        if (snapshotNames == null || snapshotNames.isEmpty() || !oss.existsIndex(CACHE_INDEX)) {
            return;
        }
        BulkRequest request = new BulkRequest();
        for (SnapshotName snapshotName : snapshotNames) {
            request.add(new DeleteRequest(CACHE_INDEX, snapshotName.asString()));
        }
        try {
            // The items of the bulk response are not inspected, so a missing document does not
            // fail the call.
            oss.bulk(request, RequestOptions.DEFAULT);
        } catch (OpenSearchIndexNotFoundException ex) {
            LOGGER.debug("The index '{}' does not exist; nothing to delete.", CACHE_INDEX);
        }
    }

    public void deleteIndexModelVersionFromCache(SnapshotName snapshotName) throws OpenSearchRelatedException {
        // Set.of throws NullPointerException for a null name.
        deleteIndexModelVersionsFromCache(Set.of(snapshotName));
    }
}
