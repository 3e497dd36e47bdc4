package de.solnotor.bpc.util;

import java.util.UUID;

public final class UUIDGenerator {

    private UUIDGenerator() {
    }

    /**
     * @return a new random (version 4) UUID as string
     */
    public static String randomUUID() {
        // Each call gives 36 characters: lowercase hex in 8-4-4-4-12 groups.
        return UUID.randomUUID().toString();
    }
}
