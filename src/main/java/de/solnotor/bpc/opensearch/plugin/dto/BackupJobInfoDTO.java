/*
 * Holds one backup job's state as the plugin reports it. It is filled field by field from JSON, or
 * built through the constructor. BackupJobInfosDTO reads getBackupJobIdentifier from it to collect
 * the job identifiers.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The state of a backup job at the master server. Timestamps are in milliseconds, -1 seconds to
 * the next check means not scheduled.
 */
public class BackupJobInfoDTO implements OpenSearchPluginDTO {

    private String backupJobIdentifier;
    private boolean enabled;
    private long intervalInSeconds;
    private List<String> indicesToBackup = new ArrayList<>();
    private long timestampOfLatestBackup;
    private long timestampOfNextBackup;
    private boolean queued;
    private boolean scheduled;
    private long nextCheckStartsInSeconds;

    /**
     * Needed for JSON reading, which fills the fields directly because OpenSearchPluginDTO turns
     * getter and setter detection off.
     */
    private BackupJobInfoDTO() {
    }

    public BackupJobInfoDTO(String backupJobIdentifier, boolean enabled, long intervalInSeconds, Collection<String> indicesToBackup,
            long timestampOfLatestBackup, long timestampOfNextBackup, boolean queued, boolean scheduled, long nextCheckStartsInSeconds) {
        this.backupJobIdentifier = backupJobIdentifier;
        this.enabled = enabled;
        this.intervalInSeconds = intervalInSeconds;
        // Copies into a new list so later changes to the caller's collection do not reach this
        // object; a null collection throws NullPointerException.
        this.indicesToBackup = new ArrayList<>(indicesToBackup);
        this.timestampOfLatestBackup = timestampOfLatestBackup;
        this.timestampOfNextBackup = timestampOfNextBackup;
        this.queued = queued;
        this.scheduled = scheduled;
        this.nextCheckStartsInSeconds = nextCheckStartsInSeconds;
    }

    public String getBackupJobIdentifier() {
        return backupJobIdentifier;
    }
}
