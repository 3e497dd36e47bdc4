package de.solnotor.bpc.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * Jackson conversions between POJOs, JSON strings and Java containers (maps and lists), done
 * with a mapper of the {@link ObjectMapperPool}.
 */
public final class JsonUtil {

    /**
     * Captures the generic Map<String, Object> type, which a plain Map.class would lose.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {
    };

    private JsonUtil() {
    }

    public static String convertPojoToJsonString(Object pojo) throws JsonProcessingException {
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            return objectMapper.writeValueAsString(pojo);
        } finally {
            // The mapper is handed back in finally, so the pool gets it back even when Jackson
            // throws.
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    public static <T> T convertJsonStringToPojo(String json, Class<T> clazz) throws JsonProcessingException {
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            // Throws JsonProcessingException for malformed JSON or for content that does not fit
            // the class.
            return objectMapper.readValue(json, clazz);
        } finally {
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    public static Map<String, Object> jsonStringAsMap(String json) throws JsonProcessingException {
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            // Nested objects come back as maps and arrays as lists; the JSON text null yields
            // null.
            return objectMapper.readValue(json, MAP_TYPE);
        } finally {
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    /**
     * @return the POJO as map with the keys of its JSON form
     * @throws IllegalArgumentException if the POJO cannot be converted
     */
    public static Map<String, Object> convertPojoToMap(Object pojo) {
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            // A null POJO gives null, not an empty map.
            return objectMapper.convertValue(pojo, MAP_TYPE);
        } finally {
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    /**
     * Turns a Java container (e.g. a setting value made of maps and lists) into the given type.
     *
     * @throws IllegalArgumentException if the container does not fit the type
     */
    public static <T> T convertJavaContainerToPojo(Object container, Class<T> clazz) {
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            // Values are coerced as Jackson would coerce them when reading JSON, including nested
            // maps and lists.
            return objectMapper.convertValue(container, clazz);
        } finally {
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    /**
     * @throws IllegalArgumentException if the map cannot be converted
     */
    public static JsonNode convertMapToJsonNode(Map<String, Object> map) {
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            return objectMapper.valueToTree(map);
        } finally {
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }
}
