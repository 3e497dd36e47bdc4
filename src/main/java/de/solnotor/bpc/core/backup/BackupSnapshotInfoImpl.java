package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.opensearch.plugin.dto.BackupSnapshotInfoDTO;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.opensearch.snapshots.SnapshotInfo;

/**
 * Implements {@link BackupSnapshotInfo}. The start time text is the ISO-8601 instant (UTC) of the
 * start time, e.g. "2024-05-31T09:30:00.123Z".
 */
public class BackupSnapshotInfoImpl implements BackupSnapshotInfo {

    /**
     * The alias of the configuration index; its index names start with it.
     */
    static final String BPC_CONFIGURATION_INDEX = "bpc-configuration";

    private final SnapshotName snapshotName;
    private final long startTimeInMillis;
    private final String state;
    private final List<String> indices;
    private final boolean bpcConfigurationIndex;
    /**
     * This field is not final because the model version is set later, from the cache. While it is
     * null, isBpcConfigurationIndexRestorable is false.
     */
    private Integer indexModelVersion;

    /**
     * From a snapshot as OpenSearch reports it.
     */
    public BackupSnapshotInfoImpl(SnapshotInfo snapshotInfo) {
        this.snapshotName = SnapshotName.parse(snapshotInfo.snapshotId().getName());
        this.startTimeInMillis = snapshotInfo.startTime();
        // The state is kept as the enum name, for example "SUCCESS". A null state stays null.
        this.state = snapshotInfo.state() == null ? null : snapshotInfo.state().name();
        // The list is copied into a mutable list.
        this.indices = new ArrayList<>(snapshotInfo.indices());
        // Here the flag is derived from the index names. The DTO constructor takes it as it was
        // sent.
        this.bpcConfigurationIndex = getBpcConfigurationIndexName(this.indices) != null;
    }

    /**
     * From the backup info a master server sent for a start action.
     */
    public BackupSnapshotInfoImpl(BackupSnapshotInfoDTO backupSnapshotInfoDTO) {
        this.snapshotName = SnapshotName.parse(backupSnapshotInfoDTO.getSnapshotName());
        // The text must be an ISO-8601 instant, or Instant.parse throws. A missing start time
        // becomes 0, which getStartTime shows as "1970-01-01T00:00:00Z".
        this.startTimeInMillis = backupSnapshotInfoDTO.getStartTime() == null ? 0L : Instant.parse(backupSnapshotInfoDTO.getStartTime()).toEpochMilli();
        this.state = backupSnapshotInfoDTO.getState();
        this.indices = backupSnapshotInfoDTO.getIndices() == null ? new ArrayList<>() : new ArrayList<>(backupSnapshotInfoDTO.getIndices());
        this.bpcConfigurationIndex = backupSnapshotInfoDTO.isBpcConfigurationIndex();
    }

    /**
     * @return the first of the index names that is a bpc-configuration index, or null
     */
    static String getBpcConfigurationIndexName(List<String> indices) {
        for (String index : indices) {
            // This is a prefix test, so "bpc-configuration" and "bpc-configuration-000002" both
            // match. The first in list order is returned.
            if (index.startsWith(BPC_CONFIGURATION_INDEX)) {
                return index;
            }
        }
        return null;
    }

    @Override
    public SnapshotName getSnapshotName() {
        return snapshotName;
    }

    @Override
    public String getStartTime() {
        // Instant.toString omits zero fractions: 1717147800000 gives "2024-05-31T09:30:00Z".
        return Instant.ofEpochMilli(startTimeInMillis).toString();
    }

    @Override
    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public List<String> getIndices() {
        // This returns the list held by this object, so changes to it show here.
        return indices;
    }

    @Override
    public boolean isBpcConfigurationIndex() {
        return bpcConfigurationIndex;
    }

    /**
     * The model version must lie between the lowest supported one and the one of this core
     * version, as the migration only goes upwards.
     */
    @Override
    public boolean isBpcConfigurationIndexRestorable() {
        // hasIndexModelVersion comes first so the comparisons never unbox a null.
        return bpcConfigurationIndex
                && hasIndexModelVersion()
                && indexModelVersion >= BpcIndicesMigrator.getLowestSupportedModelVersionOfBpcConfigurationIndex()
                && indexModelVersion <= BpcIndicesMigrator.getCurrentModelVersionOfBpcConfigurationIndex();
    }

    @Override
    public boolean hasIndexModelVersion() {
        return indexModelVersion != null;
    }

    @Override
    public Integer getIndexModelVersion() {
        return indexModelVersion;
    }

    @Override
    public void setIndexModelVersion(Integer indexModelVersion) {
        this.indexModelVersion = indexModelVersion;
    }

    @Override
    public String toString() {
        return "BackupSnapshotInfoImpl{" +
                "snapshotName=" + snapshotName +
                ", startTime=" + getStartTime() +
                ", state=" + state +
                ", indices=" + indices +
                ", bpcConfigurationIndex=" + bpcConfigurationIndex +
                ", indexModelVersion=" + indexModelVersion +
                '}';
    }
}
