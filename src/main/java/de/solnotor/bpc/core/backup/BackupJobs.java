package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupJob;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The backup jobs, one per backup job identifier. Adding a job whose identifier is already present
 * replaces the old job. Two instances are equal if they hold the same identifiers with equal
 * {@link de.solnotor.bpc.api.BackupSetting}s; the timestamps of the jobs do not count.
 */
public class BackupJobs implements Iterable<BackupJob> {

    /**
     * Iteration follows insertion order. Replacing a job under an existing identifier keeps that
     * identifier's original position.
     */
    private final Map<String, BackupJob> backupJobs = new LinkedHashMap<>();

    public BackupJobs() {
    }

    /**
     * The copy holds the same job objects, so a timestamp set on a job shows in both instances.
     */
    public BackupJobs(BackupJobs backupJobs) {
        addAll(backupJobs);
    }

    public void add(BackupJob backupJob) {
        backupJobs.put(backupJob.getBackupJobIdentifier(), backupJob);
    }

    public void addAll(BackupJobs otherBackupJobs) {
        for (BackupJob backupJob : otherBackupJobs) {
            add(backupJob);
        }
    }

    /**
     * @return the job with the identifier, or null
     */
    public BackupJob get(String backupJobIdentifier) {
        return backupJobs.get(backupJobIdentifier);
    }

    public boolean contains(String backupJobIdentifier) {
        return backupJobs.containsKey(backupJobIdentifier);
    }

    /**
     * The job is removed by identifier, so any job with the same identifier goes, even if it is
     * another object.
     */
    public void remove(BackupJob backupJob) {
        backupJobs.remove(backupJob.getBackupJobIdentifier());
    }

    public void clear() {
        backupJobs.clear();
    }

    public int size() {
        return backupJobs.size();
    }

    @Override
    public Iterator<BackupJob> iterator() {
        return backupJobs.values().iterator();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackupJobs that = (BackupJobs) o;
        // Equal key sets guarantee that that.backupJobs.get(key) below is never null.
        if (!backupJobs.keySet().equals(that.backupJobs.keySet())) {
            return false;
        }
        for (Map.Entry<String, BackupJob> entry : backupJobs.entrySet()) {
            if (!Objects.equals(entry.getValue().getBackupSetting(), that.backupJobs.get(entry.getKey()).getBackupSetting())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        for (Map.Entry<String, BackupJob> entry : backupJobs.entrySet()) {
            // The sum makes the hash independent of order and ignores timestamps, matching equals.
            result += Objects.hash(entry.getKey(), entry.getValue().getBackupSetting());
        }
        return result;
    }

    @Override
    public String toString() {
        return "BackupJobs" + backupJobs.values();
    }
}
