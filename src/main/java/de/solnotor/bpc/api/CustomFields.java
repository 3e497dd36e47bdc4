package de.solnotor.bpc.api;

import java.util.Map;

/**
 * The additional fields of a setting (e.g. "_group", "_readableByRoles").
 */
public interface CustomFields {

    boolean existsField(String fieldName);

    void setObjectValue(String fieldName, Object value);

    /**
     * Replaces the protected fields of these custom fields by those of the given ones.
     */
    void overwriteProtectedFieldsWith(CustomFields customFields);

    /**
     * @return the fields by name
     */
    Map<String, Object> asMap();
}
