/*
 * Holds the name, state, hidden flag and aliases of one index, plus a reindexRunning flag that can
 * be set later while the other fields stay fixed from construction.
 */
package de.solnotor.bpc.api.opensearch;

import java.util.Set;

/**
 * State of one OpenSearch index as listed by {@code OpenSearchService.getIndexInfos()}.
 */
public class IndexInfo {

    private final String name;
    private final String state;
    private final boolean hidden;
    private final Set<String> aliases;
    /**
     * Starts false and is the only field that can change after construction.
     */
    private boolean reindexRunning;

    public IndexInfo(String name, String state, boolean hidden, Set<String> aliases) {
        this.name = name;
        this.state = state;
        this.hidden = hidden;
        this.aliases = aliases;
    }

    public String getName() {
        return name;
    }

    /**
     * @return "open" or "close"
     */
    public String getState() {
        return state;
    }

    public boolean isInState(String state) {
        // Compares case-insensitively and returns false on a null state, so isInState("OPEN") is
        // true for a state of "open".
        return this.state != null && this.state.equalsIgnoreCase(state);
    }

    public boolean isHidden() {
        return hidden;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public boolean isReindexRunning() {
        return reindexRunning;
    }

    public void setReindexRunning(boolean reindexRunning) {
        this.reindexRunning = reindexRunning;
    }
}
