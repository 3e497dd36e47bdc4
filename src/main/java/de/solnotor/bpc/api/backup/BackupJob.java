package de.solnotor.bpc.api.backup;

import de.solnotor.bpc.api.BackupSetting;

/**
 * A periodic backup job. Each run checks whether a new backup is due.
 */
public interface BackupJob extends Runnable {

    /**
     * The identifier used to look the job up; an unknown one gives BackupJobNotFoundException.
     */
    String getBackupJobIdentifier();

    BackupSetting getBackupSetting();

    /**
     * The prefix of the names of all snapshots created by this job.
     */
    String getSnapshotNamePrefix();

    /**
     * A new snapshot name for this job, starting with {@link #getSnapshotNamePrefix()}.
     */
    SnapshotName createNewSnapshotName();

    /**
     * Whether the backup interval has passed since the latest backup.
     */
    boolean isItTimeToCreateABackup();

    /**
     * @param timestampOfLatestBackup start time in milliseconds, 0 if there is no backup
     */
    void setTimestampOfLatestBackup(long timestampOfLatestBackup);

    /**
     * In milliseconds, as set through setTimestampOfLatestBackup; 0 when there is no backup.
     */
    long getTimestampOfLastestBackup();

    long getTimestampOfNextBackup();
}
