package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The temporary indices that the indices of a backup are restored to for reading: each index name
 * with the fixed prefix {@link #getPrefix()}. Iterating yields the temporary index names in the
 * order of the given indices.
 */
public class TemporaryIndices implements Iterable<String> {

    private static final Logger LOGGER = LogManager.getLogger(TemporaryIndices.class);

    private static final String PREFIX = "bpc-tmp-";

    private final OpenSearchService oss;
    /**
     * Temporary index name to index name.
     */
    private final Map<String, String> indexNames = new LinkedHashMap<>();

    public TemporaryIndices(OpenSearchService oss, List<String> indices) {
        this.oss = oss;
        for (String index : indices) {
            indexNames.put(getTmpIndexName(index), index);
        }
    }

    public String getPrefix() {
        return PREFIX;
    }

    public String getTmpIndexName(String indexName) {
        return PREFIX + indexName;
    }

    /**
     * @return the index name of the temporary index
     */
    public String getIndexName(String tmpIndexName) {
        return indexNames.get(tmpIndexName);
    }

    public int size() {
        return indexNames.size();
    }

    @Override
    public Iterator<String> iterator() {
        return indexNames.keySet().iterator();
    }

    public boolean existsAtLeastOneOfThem() throws OpenSearchRelatedException {
        return getNameOfExistingTmpIndex() != null;
    }

    /**
     * @return the first of the temporary indices that exists, or null
     */
    public String getNameOfExistingTmpIndex() throws OpenSearchRelatedException {
        for (String tmpIndexName : indexNames.keySet()) {
            if (oss.existsIndex(tmpIndexName)) {
                return tmpIndexName;
            }
        }
        return null;
    }

    /**
     * Deletes the temporary indices that exist. Failures are logged only.
     */
    public void deleteAll() {
        for (String tmpIndexName : indexNames.keySet()) {
            try {
                if (oss.existsIndex(tmpIndexName)) {
                    oss.deleteIndex(tmpIndexName);
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to delete the temporary index '{}'.", tmpIndexName, ex);
            }
        }
    }
}
