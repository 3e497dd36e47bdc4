package de.solnotor.bpc.api.opensearch.querybuilder;

import java.util.Map;

/**
 * The field definitions of an index mapping (as returned by {@code OpenSearchService.getMapping}),
 * looked up by dotted field path.
 */
public class BpcIndexMapping {

    /**
     * Mapping root with "properties" at the top level. When it is null, every lookup returns null.
     */
    private final Map<String, Object> mapping;

    public BpcIndexMapping(Map<String, Object> mapping) {
        this.mapping = mapping;
    }

    /**
     * @param property Field path, e.g. "address.city" or "name.raw" for a multi field
     * @return The mapped type, "object" for an object without type, or null if the field is not mapped
     */
    public String getFieldType(String property) {
        Map<String, Object> field = getField(property);
        if (field == null) {
            return null;
        }
        Object type = field.get("type");
        // An object field is mapped with only "properties" and no "type".
        if (type == null && field.containsKey("properties")) {
            return "object";
        }
        return type == null ? null : type.toString();
    }

    /**
     * @param property Field path
     * @param source   Name of the sub field, e.g. "raw"
     * @return true if the field has a multi field with that name
     */
    public boolean hasMultiField(String property, String source) {
        Map<String, Object> field = getField(property);
        // The instanceof test also covers a "fields" entry that is not a map.
        return field != null && field.get("fields") instanceof Map && ((Map<?, ?>) field.get("fields")).containsKey(source);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getField(String property) {
        if (this.mapping == null || property == null) {
            return null;
        }
        Map<String, Object> properties = (Map<String, Object>) this.mapping.get("properties");
        Map<String, Object> field = null;
        // Each part is looked up first as a sub property and only then as a multi field of the
        // previous part. For "name.raw", "name" comes from properties and "raw" from name's
        // "fields".
        for (String part : property.split("\\.")) {
            if (properties != null && properties.get(part) instanceof Map) {
                field = (Map<String, Object>) properties.get(part);
            } else if (field != null && field.get("fields") instanceof Map && ((Map<String, Object>) field.get("fields")).get(part) instanceof Map) {
                field = (Map<String, Object>) ((Map<String, Object>) field.get("fields")).get(part);
            } else {
                return null;
            }
            // A multi field has no properties, so any part after it is searched only in that
            // field's own "fields".
            properties = field.get("properties") instanceof Map ? (Map<String, Object>) field.get("properties") : null;
        }
        return field;
    }
}
