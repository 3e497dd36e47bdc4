package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Base of the setting validators that check setting values against the JSON schema of the
 * setting, given as map in its custom field "_jsonSchema".
 * <p>
 * The schema keywords checked are "type", "enum", "properties", "required",
 * "additionalProperties", "items", "minItems", "maxItems", "minLength", "maxLength", "pattern",
 * "minimum" and "maximum"; other keywords are ignored.
 * </p>
 */
public abstract class JsonSchemaSettingValidator implements SettingValidator {

    private static final Logger LOGGER = LogManager.getLogger(JsonSchemaSettingValidator.class);

    protected final BundleContext bundleContext;

    protected JsonSchemaSettingValidator(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Checks the value of the setting against its JSON schema. A null setting or a setting without
     * a schema passes.
     *
     * @throws ValidationException naming the setting ("field") and the violations ("errors")
     */
    protected void validateJsonSchemaOfSetting(Setting setting) throws ValidationException {
        if (setting == null) {
            return;
        }
        Map<?, ?> schema = getJsonSchema(setting);
        if (schema == null) {
            LOGGER.debug("The setting '{}' has no JSON schema.", setting.getName());
            return;
        }

        List<String> errors = new ArrayList<>();
        validate(setting.getValue(), schema, "$", errors);
        if (!errors.isEmpty()) {
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT,
                    "${field}: The value does not match the JSON schema: ${errors}",
                    MapUtil.mapOf("field", setting.getName(), "errors", errors));
        }
    }

    private Map<?, ?> getJsonSchema(Setting setting) {
        CustomFields customFields = setting.getCustomFields();
        if (customFields == null || customFields.asMap() == null) {
            return null;
        }
        Object schema = customFields.asMap().get("_jsonSchema");
        return schema instanceof Map ? (Map<?, ?>) schema : null;
    }

    private void validate(Object value, Map<?, ?> schema, String path, List<String> errors) {
        Object type = schema.get("type");
        if (type != null && !matchesType(value, type)) {
            errors.add(path + ": expected type " + type);
            return;
        }

        Object enumValues = schema.get("enum");
        if (enumValues instanceof Collection && ((Collection<?>) enumValues).stream().noneMatch(e -> jsonEquals(e, value))) {
            errors.add(path + ": must be one of " + enumValues);
        }

        if (value instanceof Map) {
            validateObject((Map<?, ?>) value, schema, path, errors);
        } else if (value instanceof Collection) {
            validateArray((Collection<?>) value, schema, path, errors);
        } else if (value instanceof String) {
            validateString((String) value, schema, path, errors);
        } else if (value instanceof Number) {
            validateNumber((Number) value, schema, path, errors);
        }
    }

    private void validateObject(Map<?, ?> value, Map<?, ?> schema, String path, List<String> errors) {
        Object required = schema.get("required");
        if (required instanceof Collection) {
            for (Object requiredProperty : (Collection<?>) required) {
                if (!value.containsKey(requiredProperty)) {
                    errors.add(path + ": missing property '" + requiredProperty + "'");
                }
            }
        }

        Map<?, ?> properties = schema.get("properties") instanceof Map ? (Map<?, ?>) schema.get("properties") : Map.of();
        Object additionalProperties = schema.get("additionalProperties");
        for (Map.Entry<?, ?> entry : value.entrySet()) {
            String propertyPath = path + "." + entry.getKey();
            Object propertySchema = properties.get(entry.getKey());
            if (propertySchema instanceof Map) {
                validate(entry.getValue(), (Map<?, ?>) propertySchema, propertyPath, errors);
            } else if (!properties.containsKey(entry.getKey())) {
                if (Boolean.FALSE.equals(additionalProperties)) {
                    errors.add(propertyPath + ": property not allowed");
                } else if (additionalProperties instanceof Map) {
                    validate(entry.getValue(), (Map<?, ?>) additionalProperties, propertyPath, errors);
                }
            }
        }
    }

    private void validateArray(Collection<?> value, Map<?, ?> schema, String path, List<String> errors) {
        Number minItems = asNumber(schema.get("minItems"));
        if (minItems != null && value.size() < minItems.longValue()) {
            errors.add(path + ": at least " + minItems + " items expected");
        }
        Number maxItems = asNumber(schema.get("maxItems"));
        if (maxItems != null && value.size() > maxItems.longValue()) {
            errors.add(path + ": at most " + maxItems + " items expected");
        }

        Object items = schema.get("items");
        if (items instanceof Map) {
            int index = 0;
            for (Object item : value) {
                validate(item, (Map<?, ?>) items, path + "[" + index++ + "]", errors);
            }
        }
    }

    private void validateString(String value, Map<?, ?> schema, String path, List<String> errors) {
        Number minLength = asNumber(schema.get("minLength"));
        if (minLength != null && value.codePointCount(0, value.length()) < minLength.longValue()) {
            errors.add(path + ": at least " + minLength + " characters expected");
        }
        Number maxLength = asNumber(schema.get("maxLength"));
        if (maxLength != null && value.codePointCount(0, value.length()) > maxLength.longValue()) {
            errors.add(path + ": at most " + maxLength + " characters expected");
        }
        Object pattern = schema.get("pattern");
        if (pattern instanceof String && !Pattern.compile((String) pattern).matcher(value).find()) {
            errors.add(path + ": does not match the pattern " + pattern);
        }
    }

    private void validateNumber(Number value, Map<?, ?> schema, String path, List<String> errors) {
        Number minimum = asNumber(schema.get("minimum"));
        if (minimum != null && toBigDecimal(value).compareTo(toBigDecimal(minimum)) < 0) {
            errors.add(path + ": must be at least " + minimum);
        }
        Number maximum = asNumber(schema.get("maximum"));
        if (maximum != null && toBigDecimal(value).compareTo(toBigDecimal(maximum)) > 0) {
            errors.add(path + ": must be at most " + maximum);
        }
    }

    private boolean matchesType(Object value, Object type) {
        if (type instanceof Collection) {
            return ((Collection<?>) type).stream().anyMatch(t -> matchesType(value, t));
        }
        switch (String.valueOf(type)) {
            case "object":
                return value instanceof Map;
            case "array":
                return value instanceof Collection;
            case "string":
                return value instanceof String;
            case "boolean":
                return value instanceof Boolean;
            case "null":
                return value == null;
            case "number":
                return value instanceof Number;
            case "integer":
                return value instanceof Number && isIntegral((Number) value);
            default:
                return true;
        }
    }

    private boolean isIntegral(Number value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte || value instanceof BigInteger) {
            return true;
        }
        BigDecimal decimal = toBigDecimal(value);
        return decimal.signum() == 0 || decimal.scale() <= 0 || decimal.stripTrailingZeros().scale() <= 0;
    }

    private boolean jsonEquals(Object expected, Object value) {
        if (expected instanceof Number && value instanceof Number) {
            return toBigDecimal((Number) expected).compareTo(toBigDecimal((Number) value)) == 0;
        }
        return expected == null ? value == null : expected.equals(value);
    }

    private Number asNumber(Object value) {
        return value instanceof Number ? (Number) value : null;
    }

    private BigDecimal toBigDecimal(Number value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(value.doubleValue());
        }
        return BigDecimal.valueOf(value.longValue());
    }
}
