/*
 * Exception for a failed backup snapshot creation that carries the snapshot name as a detail.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when a backup (snapshot) cannot be created.
 */
public class BackupCreationException extends BackupException {
    public BackupCreationException(String snapshotName) {
        // The snapshot name is stored in details under "snapshot", which matches the ${snapshot}
        // placeholder in the message.
        super(BpcErrorCode.BACKUP_CREATION_FAILED, "Failed to create the backup '${snapshot}'.", MapUtil.mapOf("snapshot", snapshotName));
    }
}
