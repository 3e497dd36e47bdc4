package de.solnotor.bpc.core;

import de.solnotor.bpc.util.BoolUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.cm.Configuration;

/**
 * Base of a configuration that is kept in a ConfigAdmin {@link Configuration} (a Karaf cfg file),
 * with its defaults in a properties resource of the bundle.
 *
 * <p>
 * The unprocessed value of a key is the value as stored. The processed value is the stored value
 * trimmed, with every <code>${name}</code> replaced by the Java system property <code>name</code>
 * (left as it is when there is no such property); processed values are cached until
 * {@link #clearCaches()}.
 * </p>
 */
public abstract class AbstractBundleBasedConfiguration {

    private static final Logger LOGGER = LogManager.getLogger(AbstractBundleBasedConfiguration.class);

    /**
     * Needs at least one character between the braces, so "${}" stays as written. Placeholders do
     * not nest, and the value of a property is not resolved again.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)}");

    /**
     * Holds Optional because ConcurrentHashMap takes no null values. A missing key is cached as
     * empty and is not read again until clearCaches() or a write to that key.
     */
    private final Map<String, Optional<String>> processedValuesCache = new ConcurrentHashMap<>();

    /**
     * @return the ConfigAdmin configuration the values are read from and written to
     */
    public abstract Configuration getConfiguration();

    /**
     * Loads a properties resource from the class path of the bundle.
     */
    protected Properties loadResourceProperties(String resourceName) throws IOException {
        Properties properties = new Properties();
        // The class loader of the concrete subclass is used, so the name is relative to the class
        // path root of that subclass, without a leading slash.
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(resourceName)) {
            // getResourceAsStream gives null for a missing resource, so callers get an IOException
            // for that case too.
            if (inputStream == null) {
                throw new IOException("The resource '" + resourceName + "' does not exist.");
            }
            properties.load(inputStream);
        }
        return properties;
    }

    /**
     * Forgets the cached processed values, so the next read sees the current configuration.
     */
    public void clearCaches() {
        processedValuesCache.clear();
    }

    /**
     * Stores the value (as text) under the key in the configuration.
     */
    public void setSystemPropertyValue(String key, Object value) throws IOException {
        Configuration configuration = getConfiguration();
        Dictionary<String, Object> properties = configuration.getProperties();
        // ConfigAdmin gives no properties for a configuration that has never been updated.
        if (properties == null) {
            properties = new Hashtable<>();
        }
        // A null value is stored as the text "null".
        properties.put(key, String.valueOf(value));
        configuration.update(properties);
        // Dropped after the update so that a concurrent read cannot cache the old value again.
        // Cached entries of other keys are kept.
        processedValuesCache.remove(key);
    }

    /**
     * Reads the configuration on every call, with no trimming, placeholders or cache.
     */
    public String getUnprocessedSystemPropertyValueAsString(String key, String defaultValue) {
        Object value = getStoredValue(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public boolean getUnprocessedSystemPropertyValueAsBoolean(String key, boolean defaultValue) {
        return BoolUtil.getBoolean(getStoredValue(key), defaultValue);
    }

    public String getSystemPropertyValueAsString(String key, String defaultValue) {
        return getProcessedValue(key).orElse(defaultValue);
    }

    public boolean getSystemPropertyValueAsBoolean(String key, boolean defaultValue) {
        return BoolUtil.getBoolean(getProcessedValue(key).orElse(null), defaultValue);
    }

    public int getSystemPropertyValueAsInt(String key, int defaultValue) {
        // The value is already trimmed, so " 12 " gives 12. A value that is not a number stays
        // cached, so the warning repeats on every call.
        String value = getProcessedValue(key).orElse(null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            LOGGER.warn("The value '{}' of '{}' is not an int; using {}.", value, key, defaultValue);
            return defaultValue;
        }
    }

    public long getSystemPropertyValueAsLong(String key, long defaultValue) {
        String value = getProcessedValue(key).orElse(null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            LOGGER.warn("The value '{}' of '{}' is not a long; using {}.", value, key, defaultValue);
            return defaultValue;
        }
    }

    private Object getStoredValue(String key) {
        Configuration configuration = getConfiguration();
        // A subclass without a configuration reads as having no values.
        Dictionary<String, Object> properties = configuration == null ? null : configuration.getProperties();
        return properties == null ? null : properties.get(key);
    }

    private Optional<String> getProcessedValue(String key) {
        return processedValuesCache.computeIfAbsent(key, k -> {
            Object value = getStoredValue(k);
            // Trimmed before resolving, so whitespace coming from a system property stays. For "
            // ${x} " with x = "a " the result is "a ".
            return value == null ? Optional.empty() : Optional.of(resolvePlaceholders(String.valueOf(value).trim()));
        });
    }

    private static String resolvePlaceholders(String value) {
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // An unknown property is replaced by the whole match, so the placeholder stays as
            // written. quoteReplacement keeps any '$' or '\' in a property value literal.
            String replacement = System.getProperty(matcher.group(1), matcher.group());
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
