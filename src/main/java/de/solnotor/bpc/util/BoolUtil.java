package de.solnotor.bpc.util;

public final class BoolUtil {

    private BoolUtil() {
    }

    /**
     * Reads a Boolean or its text form ("true"/"false", case-insensitive, surrounding blanks
     * ignored). Null and any other value give the default.
     */
    public static boolean getBoolean(Object value, Boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            // For example " TRUE " and "False" are read as booleans, while "yes" or "1" give the
            // default.
            if ("true".equalsIgnoreCase(text)) {
                return true;
            }
            if ("false".equalsIgnoreCase(text)) {
                return false;
            }
        }
        // A null default throws NullPointerException here when it is unboxed.
        return defaultValue;
    }
}
