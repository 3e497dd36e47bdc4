package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.Percolator;

import java.util.Objects;

/**
 * A percolator of a client session, identified by its index and its UID. The UID is the id of the
 * percolator document and carries the owner:
 * {@code _percolator@@@<serverUUID>@@@<sessionId>@@@<componentId>@@@<customId>}.
 */
public class PercolatorImpl implements Percolator {

    private static final String UID_PREFIX = "_percolator";
    private static final String UID_SEPARATOR = "@@@";

    private final String index;
    private final String uid;
    private final String serverUUID;
    private final String sessionId;
    private final String componentId;
    private final String customId;
    private final boolean valid;

    /**
     * Creates the percolator of a client session; the UID is built from the given values.
     */
    public PercolatorImpl(final String index, final String serverUUID, final String sessionId,
            final String componentId, final String customId) {
        // Nulls become empty parts, which the other constructor reads back as null. Example: ("i",
        // "s", null, "c", null) gives "_percolator@@@s@@@@@@c@@@". A value that contains "@@@"
        // changes the part count when parsed.
        this(index, UID_PREFIX
                + UID_SEPARATOR + nullToEmpty(serverUUID)
                + UID_SEPARATOR + nullToEmpty(sessionId)
                + UID_SEPARATOR + nullToEmpty(componentId)
                + UID_SEPARATOR + nullToEmpty(customId));
    }

    /**
     * Creates the percolator of a stored percolator document; the owner is read from the UID.
     * A UID not of the percolator form gives an invalid percolator.
     */
    public PercolatorImpl(final String index, final String uid) {
        this.index = index;
        this.uid = uid;

        // The limit -1 keeps trailing empty parts. Without it, a UID with an empty customId splits
        // into 4 parts and is read as invalid.
        final String[] parts = uid == null ? new String[0] : uid.split(UID_SEPARATOR, -1);
        if (parts.length == 5 && UID_PREFIX.equals(parts[0])) {
            this.serverUUID = emptyToNull(parts[1]);
            this.sessionId = emptyToNull(parts[2]);
            this.componentId = emptyToNull(parts[3]);
            this.customId = emptyToNull(parts[4]);
        } else {
            this.serverUUID = null;
            this.sessionId = null;
            this.componentId = null;
            this.customId = null;
        }
        // Component id and custom id may be missing. A percolator is valid only with an index, a
        // server UUID and a session id.
        this.valid = index != null && serverUUID != null && sessionId != null;
    }

    private static String nullToEmpty(final String value) {
        return value == null ? "" : value;
    }

    private static String emptyToNull(final String value) {
        return value.isEmpty() ? null : value;
    }

    @Override
    public String getIndex() {
        return index;
    }

    @Override
    public String getUID() {
        return uid;
    }

    @Override
    public String getServerUUID() {
        return serverUUID;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getComponentId() {
        return componentId;
    }

    @Override
    public String getCustomId() {
        return customId;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PercolatorImpl)) {
            return false;
        }
        final PercolatorImpl other = (PercolatorImpl) obj;
        // Identity is the index plus the UID; the owner fields all follow from the UID.
        return Objects.equals(index, other.index) && Objects.equals(uid, other.uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, uid);
    }

    /**
     * Leaves out the session id (and so the UID), as the callers log percolators but not session ids.
     */
    @Override
    public String toString() {
        return "PercolatorImpl [index=" + index + ", serverUUID=" + serverUUID
                + ", componentId=" + componentId + ", customId=" + customId + ", valid=" + valid + "]";
    }
}
