package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.util.ObjectMapperPool;

import java.util.Map;

/**
 * Creates DTOs from JSON bodies of the OpenSearch BPC plugin already read as maps.
 */
public final class OpenSearchPluginDTOCreator {

    private OpenSearchPluginDTOCreator() {
    }

    /**
     * @throws IllegalArgumentException if the map does not fit the DTO
     */
    public static <T extends OpenSearchPluginDTO> T newInstance(Class<T> dtoClass, Map<String, Object> jsonMap) {
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            return objectMapper.convertValue(jsonMap, dtoClass);
        } finally {
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }
}
