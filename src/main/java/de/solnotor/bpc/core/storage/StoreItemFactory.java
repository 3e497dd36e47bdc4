/*
 * Turns a JSON map into a StoreItem, for request bodies and stored documents alike. create first
 * rejects a map that is missing value, readRestriction or writeRestriction, then gathers the
 * custom fields, then fills the builder; asString and asRestriction convert single fields.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItemRestriction;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.util.BoolUtil;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Makes store items of their JSON form (a request body or a stored document). The id is always
 * the given one; elements on root level that a store item does not know go to its custom fields.
 */
public final class StoreItemFactory {

    /**
     * Must match the root properties of the store mapping; every other root key is moved into
     * customFields, which keeps documents within the strict mapping.
     */
    private static final Set<String> KNOWN_FIELDS = Set.of("id", "moduleId", "moduleInstanceId", "name", "value", "favorite",
            "readRestriction", "writeRestriction", "customFields");

    private StoreItemFactory() {
    }

    /**
     * @throws SystemException with {@link StorageErrorCode#STORE_ITEM_MANDATORY_FIELD_MISSING} if value, readRestriction
     *                         or writeRestriction is missing, a {@link StoreItemJsonException} if a field does not fit
     */
    @SuppressWarnings("unchecked")
    public static StoreItem create(String itemId, Map<String, Object> jsonObject) throws SystemException {
        // A null map is handled as empty and so fails on value, the first mandatory field checked.
        Map<String, Object> json = jsonObject == null ? Map.of() : jsonObject;
        for (String mandatoryField : new String[] { "value", "readRestriction", "writeRestriction" }) {
            // A field that is present with a JSON null counts as missing.
            if (json.get(mandatoryField) == null) {
                throw new SystemException(StorageErrorCode.STORE_ITEM_MANDATORY_FIELD_MISSING,
                        "The mandatory field '${field}' of the store item with the ID '${itemId}' is missing.",
                        MapUtil.mapOf("field", mandatoryField, "itemId", itemId));
            }
        }

        Object givenCustomFields = json.get("customFields");
        if (givenCustomFields != null && !(givenCustomFields instanceof Map)) {
            throw new StoreItemJsonException("The field '${field}' of the store item with the ID '${itemId}' is not a JSON object.",
                    MapUtil.mapOf("field", "customFields", "itemId", itemId), null);
        }
        // The copy leaves the given map unchanged. Given custom fields come first, then unknown
        // root keys, which replace same-named ones: {"color":"red","customFields":{"size":2}} plus
        // the mandatory fields gives customFields {size=2, color=red}.
        Map<String, Object> customFields = givenCustomFields == null ? new LinkedHashMap<>() : new LinkedHashMap<>((Map<String, Object>) givenCustomFields);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            if (!KNOWN_FIELDS.contains(entry.getKey())) {
                customFields.put(entry.getKey(), entry.getValue());
            }
        }

        // An id inside the JSON is ignored, because itemId always wins; when there are no custom
        // fields, null is passed rather than an empty map.
        return StoreItem.withId(itemId)
                .withModuleId(asString(json.get("moduleId")))
                .withModuleInstanceId(asString(json.get("moduleInstanceId")))
                .withName(asString(json.get("name")))
                .withValue(json.get("value"))
                .withFavorite(BoolUtil.getBoolean(json.get("favorite"), false))
                .withReadRestriction(asRestriction(itemId, "readRestriction", json.get("readRestriction")))
                .withWriteRestriction(asRestriction(itemId, "writeRestriction", json.get("writeRestriction")))
                .withCustomFields(customFields.isEmpty() ? null : customFields)
                .build();
    }

    private static String asString(Object value) {
        // A value that is not a string is kept as its text, so the number 5 becomes "5".
        return value == null ? null : value.toString();
    }

    private static StoreItemRestriction asRestriction(String itemId, String field, Object value) throws StoreItemJsonException {
        try {
            // Jackson's conversion throws IllegalArgumentException when a value does not fit; it
            // is reported here with the field name and the item ID.
            return JsonUtil.convertJavaContainerToPojo(value, StoreItemRestriction.class);
        } catch (IllegalArgumentException ex) {
            throw new StoreItemJsonException("The field '${field}' of the store item with the ID '${itemId}' is invalid: ${error}",
                    MapUtil.mapOf("field", field, "itemId", itemId, "error", ex.getMessage()), ex);
        }
    }
}
