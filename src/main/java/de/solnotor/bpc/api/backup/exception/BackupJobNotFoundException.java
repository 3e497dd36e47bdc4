package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when there is no backup job with the requested identifier.
 */
public class BackupJobNotFoundException extends BackupException {
    public BackupJobNotFoundException(String backupJobIdentifier) {
        // The key "backupJob" matches the ${backupJob} placeholder in the message.
        super(BpcErrorCode.BACKUP_JOB_NOT_FOUND, "Backup job '${backupJob}' not found.", MapUtil.mapOf("backupJob", backupJobIdentifier));
    }
}
