/*
 * A value object: two filters are the same when index and flag both match, which
 * FiltersDTO.containsFilter relies on through List.contains.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.Objects;

/**
 * A changes filter: the plugin sends index operations of the index to the server that registered
 * it.
 */
public class FilterDTO implements OpenSearchPluginDTO {

    private String index;
    private boolean sendIndexEventsOnlyForModifiedSources;

    private FilterDTO() {
    }

    public FilterDTO(String index, boolean sendIndexEventsOnlyForModifiedSources) {
        this.index = index;
        this.sendIndexEventsOnlyForModifiedSources = sendIndexEventsOnlyForModifiedSources;
    }

    public String getIndex() {
        return index;
    }

    public boolean isSendIndexEventsOnlyForModifiedSources() {
        return sendIndexEventsOnlyForModifiedSources;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // FilterDTO.
        if (o == null || getClass() != o.getClass()) return false;
        FilterDTO that = (FilterDTO) o;
        // Both fields count, so index logs with the flag true and index logs with the flag false
        // are different filters; two null indexes are equal.
        return sendIndexEventsOnlyForModifiedSources == that.sendIndexEventsOnlyForModifiedSources && Objects.equals(index, that.index);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal filters hash alike in sets and maps.
        return Objects.hash(index, sendIndexEventsOnlyForModifiedSources);
    }

    @Override
    public String toString() {
        return "FilterDTO{index=" + index + ", sendIndexEventsOnlyForModifiedSources=" + sendIndexEventsOnlyForModifiedSources + '}';
    }
}
