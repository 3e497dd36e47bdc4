package de.solnotor.bpc.api.backup;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * The name of a backup (OpenSearch snapshot). Written as its plain string in JSON and text.
 */
public final class SnapshotName {

    private final String name;

    /**
     * Private, so names are made only through parse, the counterpart of asString.
     */
    private SnapshotName(String name) {
        this.name = name;
    }

    /**
     * @param snapshotNameAsString a name as returned by {@link #asString()}
     */
    public static SnapshotName parse(String snapshotNameAsString) {
        // No check is made: any string, even null, is taken as it is.
        return new SnapshotName(snapshotNameAsString);
    }

    /**
     * Jackson writes the name as a plain JSON string, not as an object.
     */
    @JsonValue
    public String asString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(name, ((SnapshotName) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
