package de.solnotor.bpc.api.backup;

import java.util.List;

/**
 * Information about a backup (OpenSearch snapshot).
 */
public interface BackupSnapshotInfo {

    SnapshotName getSnapshotName();

    /**
     * The start time of the snapshot as text.
     */
    String getStartTime();

    /**
     * The same start time as getStartTime, as a number of milliseconds.
     */
    long getStartTimeInMillis();

    /**
     * The state of the snapshot as OpenSearch reports it, e.g. "SUCCESS".
     */
    String getState();

    /**
     * The names of the indices in the snapshot.
     */
    List<String> getIndices();

    /**
     * Whether the snapshot holds the bpc-configuration index.
     */
    boolean isBpcConfigurationIndex();

    /**
     * Whether the model version of the bpc-configuration index in the snapshot is supported by
     * this core version, so it can be restored.
     */
    boolean isBpcConfigurationIndexRestorable();

    /**
     * Whether getIndexModelVersion is known, that is, not null.
     */
    boolean hasIndexModelVersion();

    /**
     * The model version of the bpc-configuration index in the snapshot, or null if unknown.
     */
    Integer getIndexModelVersion();

    /**
     * Null marks the model version as unknown.
     */
    void setIndexModelVersion(Integer indexModelVersion);
}
