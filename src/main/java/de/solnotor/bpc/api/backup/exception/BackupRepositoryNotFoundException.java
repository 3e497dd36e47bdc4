package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when the backup (snapshot) repository is not registered in OpenSearch.
 */
public class BackupRepositoryNotFoundException extends BackupException {
    public BackupRepositoryNotFoundException(String repositoryName) {
        // The repository name is the only detail, under the key of its placeholder.
        super(BpcErrorCode.BACKUP_REPOSITORY_NOT_FOUND, "Backup repository '${repository}' not found.",
                MapUtil.mapOf("repository", repositoryName));
    }
}
