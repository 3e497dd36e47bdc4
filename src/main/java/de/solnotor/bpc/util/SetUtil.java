package de.solnotor.bpc.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetUtil {

    private SetUtil() {
    }

    /**
     * @return a mutable set of the given elements in their given order
     */
    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        // LinkedHashSet keeps the first-seen order and drops duplicates: setOf("b", "a", "b")
        // gives [b, a].
        return new LinkedHashSet<>(Arrays.asList(elements));
    }
}
