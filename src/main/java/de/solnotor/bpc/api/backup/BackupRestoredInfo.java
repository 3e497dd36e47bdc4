package de.solnotor.bpc.api.backup;

/**
 * The result of restoring a backup. The index names are only set when a single index was restored
 * under a new name.
 */
public interface BackupRestoredInfo {

    /**
     * The name of the backup the indices were restored from.
     */
    String getBackupName();

    String getRestoredFromIndex();

    String getRestoredToIndex();
}
