/*
 * Holds log entries exchanged as JSON through Jackson: a list of Entry records under the "entries"
 * property, each with a partial-update flag, one parent document and a list of child documents,
 * all as plain maps and lists. The object can also be iterated directly over its entries.
 */
package de.solnotor.bpc.logservice.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = false)
public class LogData implements Iterable<LogData.Entry> {

    /**
     * Starts empty and is never replaced; getEntries and iterator both work on this same list, so
     * additions made through getEntries change this object.
     */
    private final List<Entry> entries = new ArrayList<>();

    public LogData() {
    }

    @JsonIgnore
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @JsonProperty("entries")
    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    @NotNull
    public Iterator<Entry> iterator() {
        return entries.iterator();
    }

    @Override
    public String toString() {
        return "LogData{" +
                ", entries=" + entries +
                '}';
    }

    public record Entry(
            @JsonProperty("partialUpdate") boolean partialUpdate,
            @JsonProperty("parent") Map<String, Object> parent,
            @JsonProperty("childs") List<Map<String, Object>> childs) {

        /**
         * Marked JsonIgnore so the null checks are not written out as extra JSON properties; a
         * parent or childs field missing from the input leaves that component null.
         */
        @JsonIgnore
        public boolean hasParent() {
            return parent != null;
        }

        @JsonIgnore
        public boolean hasChilds() {
            return childs != null;
        }

        @JsonProperty("partialUpdate")
        public boolean partialUpdate() {
            return partialUpdate;
        }

        @JsonProperty("parent")
        public Map<String, Object> parent() {
            return parent;
        }

        @JsonProperty("childs")
        public List<Map<String, Object>> childs() {
            return childs;
        }
    }
}
