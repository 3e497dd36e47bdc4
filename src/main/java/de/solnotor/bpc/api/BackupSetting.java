/*
 * Holds one backup job's configuration as an immutable value. It is built either from a stored
 * setting map through createFrom or from an existing instance through copyOf and its Builder,
 * which can change only the index list. Equality covers all four fields, so settings parsed from
 * equal maps compare equal.
 */
package de.solnotor.bpc.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The setting of a backup job: whether it is enabled, how often a backup is created, how long
 * backups are kept and which indices are backed up. Instances are immutable.
 */
public final class BackupSetting {

    private final boolean enabled;
    private final long intervalInSeconds;
    private final long keepBackupsDurationInSeconds;
    private final Set<String> indicesToBackup;

    BackupSetting(boolean enabled, long intervalInSeconds, long keepBackupsDurationInSeconds, Collection<String> indicesToBackup) {
        this.enabled = enabled;
        this.intervalInSeconds = intervalInSeconds;
        this.keepBackupsDurationInSeconds = keepBackupsDurationInSeconds;
        // Copying into a LinkedHashSet drops duplicate index names while keeping first-seen order,
        // e.g. ["a","b","a"] becomes [a, b]. Because of the copy, later changes to the caller's
        // collection do not reach this instance.
        this.indicesToBackup = indicesToBackup == null
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(indicesToBackup));
    }

    /**
     * Creates the setting from a backup job setting value as written by
     * {@link BackupSettingFactory#asBackupJobSettingValue(BackupSetting)}: a map with the entries
     * "settings" and "indices".
     *
     * @throws IllegalArgumentException if the value is not such a map
     */
    @SuppressWarnings("unchecked")
    public static BackupSetting createFrom(Object backupJobSettingValue) {
        // An existing instance is returned as is, which works because the type cannot change after
        // construction.
        if (backupJobSettingValue instanceof BackupSetting) {
            return (BackupSetting) backupJobSettingValue;
        }
        if (!(backupJobSettingValue instanceof Map)) {
            throw new IllegalArgumentException("Invalid backup job setting: " + backupJobSettingValue);
        }
        Map<String, Object> map = (Map<String, Object>) backupJobSettingValue;
        Object indices = map.get("indices");
        // Only the outer type of indices is checked here; the element types are not. The settings
        // entry is validated afterwards by BackupSettingFactory.createFrom, which throws for a
        // non-map or for durations that are neither numbers nor parsable strings.
        if (indices != null && !(indices instanceof Collection)) {
            throw new IllegalArgumentException("Invalid indices of a backup job setting: " + indices);
        }
        return BackupSettingFactory.createFrom(map.get("settings"), (Collection<String>) indices);
    }

    /**
     * @return a builder starting with the values of the given setting
     */
    public static Builder copyOf(BackupSetting backupSetting) {
        return new Builder(backupSetting);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getIntervalInSeconds() {
        return intervalInSeconds;
    }

    public long getKeepBackupsDurationInSeconds() {
        return keepBackupsDurationInSeconds;
    }

    public Set<String> getIndicesToBackup() {
        return indicesToBackup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackupSetting that = (BackupSetting) o;
        return enabled == that.enabled
                && intervalInSeconds == that.intervalInSeconds
                && keepBackupsDurationInSeconds == that.keepBackupsDurationInSeconds
                && indicesToBackup.equals(that.indicesToBackup);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, keeping the two consistent. The set's
        // contribution depends on its elements, not their order, matching Set.equals.
        return Objects.hash(enabled, intervalInSeconds, keepBackupsDurationInSeconds, indicesToBackup);
    }

    @Override
    public String toString() {
        return "BackupSetting{" +
                "enabled=" + enabled +
                ", intervalInSeconds=" + intervalInSeconds +
                ", keepBackupsDurationInSeconds=" + keepBackupsDurationInSeconds +
                ", indicesToBackup=" + indicesToBackup +
                '}';
    }

    public static final class Builder {

        private final boolean enabled;
        private final long intervalInSeconds;
        private final long keepBackupsDurationInSeconds;
        private Collection<String> indicesToBackup;

        private Builder(BackupSetting backupSetting) {
            this.enabled = backupSetting.enabled;
            this.intervalInSeconds = backupSetting.intervalInSeconds;
            this.keepBackupsDurationInSeconds = backupSetting.keepBackupsDurationInSeconds;
            // The builder starts from the existing set. build passes it through the constructor,
            // which copies it again, so an unchanged builder yields an equal but separate
            // instance.
            this.indicesToBackup = backupSetting.indicesToBackup;
        }

        public Builder withIndicesToBackup(Collection<String> indicesToBackup) {
            // A null passed here ends up as an empty index set after build, through the
            // constructor's null check.
            this.indicesToBackup = indicesToBackup;
            return this;
        }

        public BackupSetting build() {
            return new BackupSetting(enabled, intervalInSeconds, keepBackupsDurationInSeconds, indicesToBackup);
        }
    }
}
