/*
 * Failure to create the backup repository, keeping the repository name and the underlying cause.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when the backup (snapshot) repository cannot be created.
 */
public class BackupRepositoryCreationException extends BackupException {
    public BackupRepositoryCreationException(String repositoryName, Throwable cause) {
        // The repository name is stored under "repository", matching the message placeholder, and
        // the cause is passed through unchanged.
        super(BpcErrorCode.BACKUP_REPOSITORY_CREATION_FAILED, "Failed to create the backup repository '${repository}'.",
                MapUtil.mapOf("repository", repositoryName), cause);
    }
}
