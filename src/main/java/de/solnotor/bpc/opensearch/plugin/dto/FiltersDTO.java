/*
 * Holds a list of changes filters and answers, by value equality, whether a given filter is in it.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.List;

public class FiltersDTO implements OpenSearchPluginDTO {

    private List<FilterDTO> filters = new ArrayList<>();

    private FiltersDTO() {
    }

    public FiltersDTO(List<FilterDTO> filters) {
        // Copies the given list so the caller's list is not shared; a null list throws
        // NullPointerException.
        this.filters = new ArrayList<>(filters);
    }

    public List<FilterDTO> getFilters() {
        // Returns the held list itself, so changes to it change this object.
        return filters;
    }

    /**
     * @return whether an equal filter (same index and flag) is among the filters
     */
    public boolean containsFilter(FilterDTO filter) {
        return filters.contains(filter);
    }

    @Override
    public String toString() {
        return "FiltersDTO{filters=" + filters + '}';
    }
}
