package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when a backup does not hold the requested index.
 */
public class BackupIndexNotFoundException extends BackupException {
    public BackupIndexNotFoundException(String snapshotName, String index) {
        // Both keys of the details match the ${snapshot} and ${index} placeholders.
        super(BpcErrorCode.BACKUP_INDEX_NOT_FOUND, "The backup '${snapshot}' holds no index '${index}'.",
                MapUtil.mapOf("snapshot", snapshotName, "index", index));
    }
}
