/*
 * Collects parent documents keyed by parent id, each with its own list of child documents, and
 * writes them as an "entries" array. Callers register a parent with addEntry first and then attach
 * children under the same id with addChildDocument; entries, ids and iteration all follow the
 * order in which ids were first added.
 */
package de.solnotor.bpc.logservice.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = false)
public class LogDataEntries implements Iterable<LogDataEntries.Entry> {

    /**
     * A LinkedHashMap keeps first-insertion order; calling addEntry again with an existing id
     * replaces its Entry, dropping earlier children, but keeps its position.
     */
    private final Map<String, LogDataEntries.Entry> orderedEntries = new LinkedHashMap<>();

    @JsonIgnore
    public boolean isEmpty() {
        return orderedEntries.isEmpty();
    }

    @JsonProperty("entries")
    public List<Entry> getEntries()
    {
        // Builds a new list on each call, so changing the result leaves the map unchanged; the
        // Entry objects themselves are shared.
        List<Entry> result = new ArrayList<>();
        orderedEntries.forEach((logDataId, logDataEntry) -> {
            result.add(logDataEntry);
        });
        return result;
    }

    @JsonIgnore
    public List<String> getParentIDs()
    {
        List<String> result = new ArrayList<>();
        orderedEntries.forEach((logDataId, logDataEntry) -> {
            result.add(logDataId);
        });
        return result;
    }

    @JsonIgnore
    public void addEntry(String parentId, Map<String, Object> parentDocument) {
        addEntry(parentId, parentDocument, null);
    }

    @JsonIgnore
    public void addEntry(String parentId, Map<String, Object> parentDocument, List<Map<String, Object>> childDocuments) {
        // A null child list becomes a fresh ArrayList so addChildDocument can append; a list
        // passed in is stored as is and must accept add.
        orderedEntries.put(parentId, new LogDataEntries.Entry(parentDocument, (childDocuments == null) ? new ArrayList<>() : childDocuments));
    }

    @JsonIgnore
    public void addChildDocument(String parentId, Map<String, Object> childDocument) {
        LogDataEntries.Entry entry = orderedEntries.get(parentId);
        // A child for an id that was never added is dropped without notice, e.g. addEntry("a",
        // doc) then addChildDocument("b", child) changes nothing.
        if (entry != null) {
            entry.childDocuments.add(childDocument);
        }
    }

    @Override
    @NotNull
    public Iterator<Entry> iterator() {
        return orderedEntries.values().iterator();
    }

    @Override
    public String toString() {
        return "LogDataEntries{" +
                "entries=" + orderedEntries +
                '}';
    }

    /**
     * NON_EMPTY leaves out null or empty parent and childs, so an entry added without children is
     * written with only its "parent".
     */
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public record Entry(@JsonProperty("parent") Map<String, Object> parentDocument,
                        @JsonProperty("childs") List<Map<String, Object>> childDocuments) {

        @JsonIgnore
        public boolean hasParentDocument() {
            return parentDocument != null;
        }

        @JsonIgnore
        public boolean hasChildDocuments() {
            return childDocuments != null;
        }

        @JsonProperty("parent")
        public Map<String, Object> parentDocument() {
            return parentDocument;
        }

        @JsonProperty("childs")
        public List<Map<String, Object>> childDocuments() {
            return childDocuments;
        }
    }
}
