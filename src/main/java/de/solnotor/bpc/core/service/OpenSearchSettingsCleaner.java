package de.solnotor.bpc.core.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Removes the private settings that OpenSearch sets itself on each index (and that differ between
 * any two indices or cannot be given on creation) from index settings as returned by
 * {@code OpenSearchService.getSettings}, i.e. without the leading "index.".
 */
public final class OpenSearchSettingsCleaner {

    /**
     * Paths are relative to "index.", as the settings come without that prefix.
     */
    private static final List<String> KNOWN_PRIVATE_SETTINGS = List.of(
            "uuid",
            "creation_date",
            "provided_name",
            "version.created",
            "version.upgraded",
            "history.uuid",
            "resize.source.name",
            "resize.source.uuid",
            "routing.allocation.initial_recovery._id",
            "verified_before_close");

    private OpenSearchSettingsCleaner() {
    }

    /**
     * @param settings nested or flat ("version.created") settings; not changed
     * @return a copy without the known private settings, or null for null
     */
    public static Map<String, Object> clearSettingsMapFromKnownPrivateSettings(Map<String, Object> settings) {
        if (settings == null) {
            return null;
        }
        // The removals work on a deep copy, so the caller's nested maps stay unchanged.
        Map<String, Object> result = deepCopy(settings);
        for (String privateSetting : KNOWN_PRIVATE_SETTINGS) {
            remove(result, privateSetting);
        }
        return result;
    }

    /**
     * Removes the setting given as dotted path, taken as a flat key or as nested maps; maps that
     * become empty by this are removed too.
     */
    @SuppressWarnings("unchecked")
    private static void remove(Map<String, Object> settings, String path) {
        // The flat form, e.g. the key "version.created", is removed first.
        settings.remove(path);
        int dot = path.indexOf('.');
        // Each dot is tried as a split point. For "a.b.c", key "a" gets "b.c" removed from its map
        // and key "a.b" gets "c" removed from its map.
        while (dot > 0) {
            String key = path.substring(0, dot);
            if (settings.get(key) instanceof Map) {
                Map<String, Object> nested = (Map<String, Object>) settings.get(key);
                remove(nested, path.substring(dot + 1));
                // Parents left empty are removed, so {"version":{"created":"x"}} becomes {} and
                // not {"version":{}}.
                if (nested.isEmpty()) {
                    settings.remove(key);
                }
            }
            dot = path.indexOf('.', dot + 1);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deepCopy(Map<String, Object> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        // Only maps are copied; lists and other values are shared with the input, as removing
        // never changes them.
        map.forEach((key, value) -> copy.put(key, value instanceof Map ? deepCopy((Map<String, Object>) value) : value));
        return copy;
    }
}
