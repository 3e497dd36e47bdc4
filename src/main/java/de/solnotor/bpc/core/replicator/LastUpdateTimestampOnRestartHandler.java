package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the point a replication job has reached in the meta data of its target index (key
 * "lastUpdateTimestampOnRestart_" plus the job id), so a restarted job can go on from there. The
 * value is an ISO instant with nanoseconds.
 */
public class LastUpdateTimestampOnRestartHandler {

    private static final Logger LOGGER = LogManager.getLogger(LastUpdateTimestampOnRestartHandler.class);

    public static final String META_DATA_KEY_PREFIX = "lastUpdateTimestampOnRestart_";

    private final String replicationJobId;
    private final OpenSearchService oss;
    private final String index;

    public LastUpdateTimestampOnRestartHandler(String replicationJobId, OpenSearchService oss, String index) {
        this.replicationJobId = replicationJobId;
        this.oss = oss;
        this.index = index;
    }

    /**
     * The job id is part of the key, so several jobs that write into the same index each keep
     * their own timestamp.
     */
    private String metaDataKey() {
        return META_DATA_KEY_PREFIX + this.replicationJobId;
    }

    /**
     * @return the kept timestamp, or null if there is none or it cannot be read
     */
    public Timestamp readFromIndex() {
        Object value = this.oss.getMetaDataValue(this.index, metaDataKey());
        if (value == null) {
            return null;
        }
        try {
            // Reads the form saveToIndex writes, such as "2024-01-31T11:00:00.123456789Z", with
            // the nanoseconds kept.
            return Timestamp.from(Instant.parse(value.toString()));
        } catch (DateTimeParseException ex) {
            LOGGER.warn("{}: Ignoring the unreadable restart timestamp '{}' of the index '{}'.", this.replicationJobId, value, this.index);
            return null;
        }
    }

    public void saveToIndex(Timestamp timestamp) throws OpenSearchRelatedException {
        // The timestamp must not be null. Instant keeps its nanoseconds, so readFromIndex gets
        // back the same value.
        this.oss.setMetaDataValue(this.index, metaDataKey(), timestamp.toInstant().toString());
    }

    public void deleteFromIndex() throws OpenSearchRelatedException {
        this.oss.removeMetaDataValue(this.index, metaDataKey());
    }
}
