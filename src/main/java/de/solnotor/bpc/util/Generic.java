package de.solnotor.bpc.util;

public final class Generic {

    private Generic() {
    }

    /**
     * @return the value, or the default value if the value is null
     */
    public static <T> T getValueOrDefault(T value, T defaultValue) {
        // Only null selects the default; an empty string or zero is kept.
        return value != null ? value : defaultValue;
    }
}
