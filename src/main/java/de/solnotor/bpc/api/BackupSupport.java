package de.solnotor.bpc.api;

/**
 * A module whose indices are backed up by a backup job with the module id as identifier.
 */
public interface BackupSupport {

    BackupSetting getBackupSetting();
}
