/*
 * Captures the setting's value once, when it is built, so later changes to the setting are not
 * seen. Each typed getter checks the runtime type of that value: numbers and numeric text, Boolean
 * and "true"/"false" text, maps and lists; any other value gives the caller's default.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValue;

import java.util.List;
import java.util.Map;

/**
 * Typed access to the value of a setting, which may be null (a missing setting).
 */
public class SimpleSettingValueImpl implements SettingValue {

    /**
     * Null both for a missing setting and for one whose value is null; the two cases cannot be
     * told apart.
     */
    private final Object value;

    public SimpleSettingValueImpl(Setting setting) {
        this.value = setting == null ? null : setting.getValue();
    }

    /**
     * @return the value as text, or null if there is none
     */
    @Override
    public String asString() {
        return this.value == null ? null : String.valueOf(this.value);
    }

    @Override
    public String asString(String defaultValue) {
        return this.value == null ? defaultValue : String.valueOf(this.value);
    }

    @Override
    public String asTrimmedString(String defaultValue) {
        String result = asString(defaultValue);
        // Null only when both the value and the default are null; "  abc " gives "abc".
        return result == null ? null : result.trim();
    }

    @Override
    public int asInt(int defaultValue) {
        // The long is narrowed by a cast, so out-of-range values wrap: 4294967297 gives 1.
        return (int) asLong(defaultValue);
    }

    @Override
    public long asLong(long defaultValue) {
        if (this.value instanceof Number) {
            // Fractions are truncated by longValue: 3.9 gives 3.
            return ((Number) this.value).longValue();
        }
        if (this.value instanceof String) {
            try {
                // Text is trimmed first, so " 12 " gives 12; "12.5" or "" falls back to the
                // default.
                return Long.parseLong(((String) this.value).trim());
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    @Override
    public boolean asBoolean(boolean defaultValue) {
        if (this.value instanceof Boolean) {
            return (Boolean) this.value;
        }
        if (this.value instanceof String) {
            String text = ((String) this.value).trim();
            // Only "true" or "false", in any letter case, count; "yes" or "1" give the default.
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                return Boolean.parseBoolean(text);
            }
        }
        return defaultValue;
    }

    /**
     * @return the value if it is a map, otherwise null
     */
    @Override
    public Map<String, Object> asMap() {
        return asMap(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap(Map<String, Object> defaultValue) {
        return this.value instanceof Map ? (Map<String, Object>) this.value : defaultValue;
    }

    /**
     * @return the value if it is a list, otherwise null
     */
    @Override
    public <T> List<T> asList() {
        return asList(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> asList(List<T> defaultValue) {
        // The element type is not checked, so a wrong T fails only when elements are read.
        return this.value instanceof List ? (List<T>) this.value : defaultValue;
    }
}
