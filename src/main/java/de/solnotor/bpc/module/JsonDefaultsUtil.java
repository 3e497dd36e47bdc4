package de.solnotor.bpc.module;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.util.ObjectMapperPool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * Loads the JSON default files (default settings, default backup jobs, theme configuration) of a
 * bundle. A file that is missing or no valid JSON of the expected kind gives null (and is logged).
 */
public final class JsonDefaultsUtil {

    private static final Logger LOGGER = LogManager.getLogger(JsonDefaultsUtil.class);

    private JsonDefaultsUtil() {
    }

    /**
     * @param path the path of the file in the bundle; surrounding blanks are ignored
     * @return the JSON object of the file, or null
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadJsonFileAsMap(Bundle bundle, String path) {
        Object result = loadJsonFileAsListOrMap(bundle, path);
        // A file holding a JSON array gives null here.
        return result instanceof Map ? (Map<String, Object>) result : null;
    }

    /**
     * Loads a file of the core's own class path.
     *
     * @return the JSON object of the file, or null
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadJsonFileAsMap(String path) {
        // Unlike the bundle variant, a leading "/" is kept: ClassLoader resource names are given
        // without one. The path must not be null.
        Object result = load(JsonDefaultsUtil.class.getClassLoader().getResource(path.trim()), path);
        return result instanceof Map ? (Map<String, Object>) result : null;
    }

    /**
     * @param path the path of the file in the bundle, relative to its root (a leading "/" is
     *             dropped: the system bundle finds no resource with it); surrounding blanks are
     *             ignored
     * @return the JSON array (as list) or object (as map) of the file, or null
     */
    public static Object loadJsonFileAsListOrMap(Bundle bundle, String path) {
        if (bundle == null || path == null) {
            LOGGER.error("Cannot load the JSON file '{}' of the bundle {}.", path, bundle);
            return null;
        }
        String resourcePath = path.trim();
        // Only one leading "/" is dropped: "//a.json" becomes "/a.json".
        if (resourcePath.startsWith("/")) {
            resourcePath = resourcePath.substring(1);
        }
        return load(bundle.getResource(resourcePath), bundle + ": " + path);
    }

    /**
     * @return the JSON array (as list) or object (as map) of the text, or null if it is neither
     */
    public static Object parseJsonStringAsListOrMap(String json) {
        // A mapper taken from the pool must go back in finally, also when parsing fails.
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            // Read as Object, a JSON object becomes a Map and an array a List; a number, string or
            // JSON null gives null.
            return listOrMap(objectMapper.readValue(json, Object.class), "JSON text");
        } catch (IOException ex) {
            LOGGER.error("Failed to parse the JSON text.", ex);
            return null;
        } finally {
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    private static Object load(URL url, String description) {
        if (url == null) {
            LOGGER.error("The JSON file '{}' does not exist.", description);
            return null;
        }
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        // The stream is closed by try-with-resources before the mapper is returned to the pool.
        try (InputStream in = url.openStream()) {
            return listOrMap(objectMapper.readValue(in, Object.class), description);
        } catch (IOException ex) {
            LOGGER.error("Failed to load the JSON file '{}'.", description, ex);
            return null;
        } finally {
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    private static Object listOrMap(Object value, String description) {
        if (value instanceof List || value instanceof Map) {
            return value;
        }
        LOGGER.error("The JSON of '{}' is neither an array nor an object.", description);
        return null;
    }
}
