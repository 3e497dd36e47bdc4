package de.solnotor.bpc.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ListUtil {

    private ListUtil() {
    }

    /**
     * @return a mutable list of the given elements
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        // Copied into an ArrayList, so unlike Arrays.asList the result can grow and shrink.
        return new ArrayList<>(Arrays.asList(elements));
    }
}
