package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * Asks the master server to create a backup now with the settings of a backup job (POST
 * /_bpc/backupjob/start), sent by the server with the UUID.
 */
public class BackupJobStartActionDTO implements OpenSearchPluginDTO {

    /**
     * Field names are the JSON keys of the request body; renaming one changes what the plugin
     * receives.
     */
    private String backupJobIdentifier;
    private String serverUUID;
    private String originator;

    private BackupJobStartActionDTO() {
    }

    public BackupJobStartActionDTO(String backupJobIdentifier, String serverUUID, String originator) {
        this.backupJobIdentifier = backupJobIdentifier;
        this.serverUUID = serverUUID;
        this.originator = originator;
    }

    public String getBackupJobIdentifier() {
        return backupJobIdentifier;
    }
}
