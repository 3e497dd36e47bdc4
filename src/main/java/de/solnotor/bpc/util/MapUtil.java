package de.solnotor.bpc.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small helpers to build and read maps. The maps built by mapOf keep the insertion order,
 * are mutable and accept null values.
 */
public final class MapUtil {

    private MapUtil() {
    }

    public static <K, V> Map<K, V> mapOf(K k1, V v1) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(k1, v1);
        return map;
    }

    public static <K, V> Map<K, V> mapOf(K k1, V v1, K k2, V v2) {
        Map<K, V> map = mapOf(k1, v1);
        // A repeated key overwrites the earlier value but keeps its first position, so mapOf("a",
        // 1, "a", 2) gives {a=2}.
        map.put(k2, v2);
        return map;
    }

    public static <K, V> Map<K, V> mapOf(K k1, V v1, K k2, V v2, K k3, V v3) {
        Map<K, V> map = mapOf(k1, v1, k2, v2);
        map.put(k3, v3);
        return map;
    }

    public static <K, V> Map<K, V> mapOf(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
        Map<K, V> map = mapOf(k1, v1, k2, v2, k3, v3);
        map.put(k4, v4);
        return map;
    }

    public static <K, V> Map<K, V> mapOf(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5) {
        Map<K, V> map = mapOf(k1, v1, k2, v2, k3, v3, k4, v4);
        map.put(k5, v5);
        return map;
    }

    /**
     * @return the numeric value of the key as long, or the default if the key is missing or
     *         its value is not a number
     */
    public static long getValueAsLong(Map<String, Object> map, String key, long defaultValue) {
        Object value = map.get(key);
        // Fractions are cut toward zero, so 2.9 gives 2; a string such as "5" gives the default.
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    /**
     * @return the value of the key if it is a list, otherwise the default
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getValueAsList(Map<String, Object> map, String key, List<T> defaultValue) {
        Object value = map.get(key);
        // Unchecked cast: element types are not verified, so a wrong T fails only when an element
        // is used.
        return value instanceof List ? (List<T>) value : defaultValue;
    }
}
