package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when a backup (snapshot) is not found in its repository.
 */
public class BackupNotFoundException extends BackupException {
    public BackupNotFoundException(String repositoryName, String snapshotName) {
        // Mind the parameter order: the repository comes first, the snapshot second.
        super(BpcErrorCode.BACKUP_NOT_FOUND, "Backup '${snapshot}' not found in the repository '${repository}'.",
                MapUtil.mapOf("repository", repositoryName, "snapshot", snapshotName));
    }
}
