/*
 * Holds the id and name of a theme as final fields and hands them out through the BpcTheme
 * interface.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.response.BpcTheme;

/**
 * A theme bundle as listed for the client.
 */
public class BpcThemeImpl implements BpcTheme {

    private final String id;

    private final String name;

    public BpcThemeImpl(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return "BpcThemeImpl{id='" + id + "', name='" + name + "'}";
    }
}
