/*
 * Tells which backup was activated and whether it held the configuration index.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupActivatedInfo;

public class BackupActivatedInfoImpl implements BackupActivatedInfo {

    private final String backupName;
    private final boolean bpcConfigurationIndex;

    public BackupActivatedInfoImpl(String backupName, Boolean bpcConfigurationIndex) {
        this.backupName = backupName;
        // Both null and FALSE give false, so the getter never has to deal with null.
        this.bpcConfigurationIndex = Boolean.TRUE.equals(bpcConfigurationIndex);
    }

    @Override
    public String getBackupName() {
        return backupName;
    }

    @Override
    public boolean isBpcConfigurationIndex() {
        return bpcConfigurationIndex;
    }

    @Override
    public String toString() {
        return "BackupActivatedInfoImpl{backupName='" + backupName + "', bpcConfigurationIndex=" + bpcConfigurationIndex + '}';
    }
}
