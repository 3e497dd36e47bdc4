package de.solnotor.bpc.api;

import java.util.List;
import java.util.Map;

/**
 * Typed access to the value of a setting. The methods taking a default return it when the setting
 * or its value is missing or cannot be converted.
 */
public interface SettingValue {

    String asString();

    String asString(String defaultValue);

    String asTrimmedString(String defaultValue);

    /**
     * Returns defaultValue when the value is missing or cannot be converted, e.g. "abc" gives the
     * default.
     */
    int asInt(int defaultValue);

    long asLong(long defaultValue);

    boolean asBoolean(boolean defaultValue);

    Map<String, Object> asMap();

    Map<String, Object> asMap(Map<String, Object> defaultValue);

    <T> List<T> asList();

    <T> List<T> asList(List<T> defaultValue);
}
