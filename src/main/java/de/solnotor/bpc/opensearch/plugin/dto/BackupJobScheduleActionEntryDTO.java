package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.Map;

/**
 * A backup job and its new setting, a backup job setting value: a map with the entries
 * "settings" and "indices".
 */
public class BackupJobScheduleActionEntryDTO implements OpenSearchPluginDTO {

    private String backupJobIdentifier;
    private Map<String, Object> backupSetting;

    private BackupJobScheduleActionEntryDTO() {
    }

    public BackupJobScheduleActionEntryDTO(String backupJobIdentifier, Map<String, Object> backupSetting) {
        this.backupJobIdentifier = backupJobIdentifier;
        // The map is stored as given, not copied, so later changes to the caller's map show up in
        // the request and in toString.
        this.backupSetting = backupSetting;
    }

    public String getBackupJobIdentifier() {
        return backupJobIdentifier;
    }

    public Map<String, Object> getBackupSetting() {
        return backupSetting;
    }

    @Override
    public String toString() {
        // Prints the whole setting map, indices included.
        return "BackupJobScheduleActionEntryDTO{backupJobIdentifier=" + backupJobIdentifier + ", backupSetting=" + backupSetting + '}';
    }
}
