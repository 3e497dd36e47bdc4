package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import de.solnotor.bpc.api.CustomFields;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Custom fields of a setting, kept in a map of their own. Fields whose name starts with "_"
 * (e.g. "_group", "_readableByRoles") are protected: they come from the module's defaults and
 * are not changed by setting updates. In JSON the fields are a plain object.
 */
public class CustomFieldsImpl implements CustomFields {

    private final Map<String, Object> fields;

    public CustomFieldsImpl() {
        this.fields = new LinkedHashMap<>();
    }

    /**
     * Copies the given fields; null gives no fields.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public CustomFieldsImpl(Map<String, Object> fields) {
        // Copied, so changes to the caller's map do not reach these fields; the LinkedHashMap
        // keeps their order in JSON.
        this.fields = fields == null ? new LinkedHashMap<>() : new LinkedHashMap<>(fields);
    }

    public CustomFieldsImpl(CustomFields customFields) {
        this(customFields == null ? null : customFields.asMap());
    }

    public static boolean isProtectedField(String fieldName) {
        // A null name is never protected.
        return fieldName != null && fieldName.startsWith("_");
    }

    @Override
    public boolean existsField(String fieldName) {
        return this.fields.containsKey(fieldName);
    }

    @Override
    public void setObjectValue(String fieldName, Object value) {
        this.fields.put(fieldName, value);
    }

    @Override
    public void overwriteProtectedFieldsWith(CustomFields customFields) {
        if (customFields == null || customFields.asMap() == null) {
            return;
        }
        // Own protected fields go first, so those absent from the given fields vanish: own {_a,
        // x}, given {_b, y} gives {x, _b}.
        this.fields.keySet().removeIf(CustomFieldsImpl::isProtectedField);
        customFields.asMap().forEach((fieldName, value) -> {
            if (isProtectedField(fieldName)) {
                this.fields.put(fieldName, value);
            }
        });
    }

    @Override
    @JsonValue
    public Map<String, Object> asMap() {
        // The live map, also used as the JSON form: changes to it change these fields.
        return this.fields;
    }

    @Override
    public String toString() {
        return "CustomFieldsImpl" + this.fields.keySet();
    }
}
