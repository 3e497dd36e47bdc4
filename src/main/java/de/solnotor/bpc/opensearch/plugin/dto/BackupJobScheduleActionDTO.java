package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the master server to schedule backup jobs with new settings (POST /_bpc/backupjob/schedule),
 * sent by the server with the UUID.
 */
public class BackupJobScheduleActionDTO implements OpenSearchPluginDTO {

    private String serverUUID;
    private String originator;
    private List<BackupJobScheduleActionEntryDTO> entries = new ArrayList<>();

    private BackupJobScheduleActionDTO() {
    }

    public BackupJobScheduleActionDTO(String serverUUID, String originator) {
        this.serverUUID = serverUUID;
        this.originator = originator;
    }

    /**
     * Adds the entry; it replaces an entry for the same backup job.
     */
    public void setEntry(BackupJobScheduleActionEntryDTO entry) {
        // Entries without an identifier are never replaced, so several of them can pile up. The
        // new entry always goes last.
        entries.removeIf(e -> e.getBackupJobIdentifier() != null && e.getBackupJobIdentifier().equals(entry.getBackupJobIdentifier()));
        entries.add(entry);
    }

    /**
     * This is the live list, so changes to it go into the request body.
     */
    public List<BackupJobScheduleActionEntryDTO> getEntries() {
        return entries;
    }
}
