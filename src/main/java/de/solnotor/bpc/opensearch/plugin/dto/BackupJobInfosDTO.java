/*
 * Wraps the list of backup job infos and derives the set of their identifiers.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The backup jobs of the master server (GET /_bpc/backupjob/infos).
 */
public class BackupJobInfosDTO implements OpenSearchPluginDTO {

    private List<BackupJobInfoDTO> backupJobInfos = new ArrayList<>();

    private BackupJobInfosDTO() {
    }

    public BackupJobInfosDTO(List<BackupJobInfoDTO> backupJobInfos) {
        // Copies the given list; a null list throws NullPointerException.
        this.backupJobInfos = new ArrayList<>(backupJobInfos);
    }

    /**
     * Keeps the order of first appearance and drops repeats, so infos for jobs a, b, a give [a, b]
     * and an empty list gives an empty set.
     */
    public Set<String> getBackupJobIdentifiers() {
        Set<String> backupJobIdentifiers = new LinkedHashSet<>();
        for (BackupJobInfoDTO backupJobInfo : backupJobInfos) {
            backupJobIdentifiers.add(backupJobInfo.getBackupJobIdentifier());
        }
        return backupJobIdentifiers;
    }
}
