package de.solnotor.bpc.api;

import java.util.List;

/**
 * The roles that may read or write a setting, kept in its custom fields "_readableByRoles" and
 * "_writeableByRoles".
 */
public interface RestrictedSetting {

    /**
     * List.of gives an immutable list, so callers must copy it before adding roles.
     */
    List<String> DefaultWriteableByRoles = List.of("bpcadmin");

    List<String> DefaultReadableByRoles = List.of("bpcadmin");
}
