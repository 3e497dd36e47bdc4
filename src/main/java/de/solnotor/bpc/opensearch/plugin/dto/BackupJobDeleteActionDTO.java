package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * Asks the master server to delete a backup job (DELETE /_bpc/backupjob), sent by the server with
 * the UUID.
 */
public class BackupJobDeleteActionDTO implements OpenSearchPluginDTO {

    private String backupJobIdentifier;
    private String serverUUID;
    private String originator;

    /**
     * A JSON mapper can build the object through this; the fields stay null unless it sets them.
     */
    private BackupJobDeleteActionDTO() {
    }

    public BackupJobDeleteActionDTO(String backupJobIdentifier, String serverUUID, String originator) {
        this.backupJobIdentifier = backupJobIdentifier;
        this.serverUUID = serverUUID;
        this.originator = originator;
    }

    public String getBackupJobIdentifier() {
        return backupJobIdentifier;
    }
}
