/*
 * Tells which backup was restored and, when an index was restored under a different name, that
 * index's old and new names.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupRestoredInfo;

public class BackupRestoredInfoImpl implements BackupRestoredInfo {

    private final String backupName;
    private final String restoredFromIndex;
    private final String restoredToIndex;

    /**
     * For a backup whose indices were all restored under their own names.
     */
    public BackupRestoredInfoImpl(String backupName) {
        // Null for both index names means no index was renamed during the restore.
        this(backupName, null, null);
    }

    /**
     * Stores the names as given; null is allowed for each and is returned unchanged by the
     * getters.
     */
    public BackupRestoredInfoImpl(String backupName, String restoredFromIndex, String restoredToIndex) {
        this.backupName = backupName;
        this.restoredFromIndex = restoredFromIndex;
        this.restoredToIndex = restoredToIndex;
    }

    @Override
    public String getBackupName() {
        return backupName;
    }

    @Override
    public String getRestoredFromIndex() {
        return restoredFromIndex;
    }

    @Override
    public String getRestoredToIndex() {
        return restoredToIndex;
    }

    @Override
    public String toString() {
        return "BackupRestoredInfoImpl{backupName='" + backupName + "', restoredFromIndex='" + restoredFromIndex
                + "', restoredToIndex='" + restoredToIndex + "'}";
    }
}
