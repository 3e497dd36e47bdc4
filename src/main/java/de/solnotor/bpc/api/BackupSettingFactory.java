package de.solnotor.bpc.api;

import de.solnotor.bpc.util.BoolUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts between {@link BackupSetting} and the value of a backup job in the setting
 * "backupJobs": a map with the entries "settings" ({"enabled", "intervalInSeconds",
 * "keepBackupsDurationInSeconds"}) and "indices" (the names of the indices to back up).
 */
public final class BackupSettingFactory {

    private BackupSettingFactory() {
    }

    /**
     * @param settings the "settings" entry of a backup job setting value
     * @param indices the indices to back up; null for none
     * @throws IllegalArgumentException if the settings are not a map or the durations are not
     *         numbers
     */
    public static BackupSetting createFrom(Object settings, Collection<String> indices) {
        if (!(settings instanceof Map)) {
            throw new IllegalArgumentException("Invalid settings of a backup job: " + settings);
        }
        Map<?, ?> settingsMap = (Map<?, ?>) settings;
        // A missing or unreadable "enabled" falls back to the default false.
        boolean enabled = BoolUtil.getBoolean(settingsMap.get("enabled"), Boolean.FALSE);
        long intervalInSeconds = getSeconds(settingsMap, "intervalInSeconds");
        long keepBackupsDurationInSeconds = getSeconds(settingsMap, "keepBackupsDurationInSeconds");
        return new BackupSetting(enabled, intervalInSeconds, keepBackupsDurationInSeconds, indices);
    }

    /**
     * There is no default: a missing value is neither a Number nor a String, so it fails. Numbers
     * are truncated, so 3600.9 gives 3600. Strings are trimmed, so " 3600 " gives 3600, but
     * "3600.5" fails.
     */
    private static long getSeconds(Map<?, ?> settingsMap, String key) {
        Object value = settingsMap.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid '" + key + "' of a backup job: " + value, ex);
            }
        }
        throw new IllegalArgumentException("Invalid '" + key + "' of a backup job: " + value);
    }

    /**
     * @return the value of the backup job in the setting "backupJobs"
     */
    public static Map<String, Object> asBackupJobSettingValue(BackupSetting backupSetting) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("enabled", backupSetting.isEnabled());
        settings.put("intervalInSeconds", backupSetting.getIntervalInSeconds());
        settings.put("keepBackupsDurationInSeconds", backupSetting.getKeepBackupsDurationInSeconds());

        Map<String, Object> result = new HashMap<>();
        result.put("settings", settings);
        // The set is copied into a list in its order, so the value holds a plain list that
        // createFrom reads back as the same indices.
        result.put("indices", new ArrayList<>(backupSetting.getIndicesToBackup()));
        return result;
    }
}
