package de.solnotor.bpc.api.backup;

/**
 * The result of activating a backup.
 */
public interface BackupActivatedInfo {

    /**
     * The name of the backup that was activated.
     */
    String getBackupName();

    /**
     * Whether the bpc-configuration index was among the restored indices.
     */
    boolean isBpcConfigurationIndex();
}
