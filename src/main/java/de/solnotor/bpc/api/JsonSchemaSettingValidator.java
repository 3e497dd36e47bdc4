package de.solnotor.bpc.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Base of the setting validators that check setting values against the JSON schema (draft 7) of
 * the setting, given as map in its custom field "_jsonSchema".
 */
public abstract class JsonSchemaSettingValidator implements SettingValidator {

    private static final Logger LOGGER = LogManager.getLogger(JsonSchemaSettingValidator.class);

    protected final BundleContext bundleContext;

    /**
     * The bundle context is kept for subclasses; this class itself never reads it.
     */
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

        // valueToTree turns both the schema map and the setting value into JSON trees for the
        // schema library.
        ObjectMapper objectMapper = new ObjectMapper();
        List<String> errors = new ArrayList<>();
        // Every violation is collected rather than stopping at the first, so the exception lists
        // them all.
        for (ValidationMessage message : JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7)
                .getSchema(objectMapper.valueToTree(schema)).validate(objectMapper.valueToTree(setting.getValue()))) {
            errors.add(message.getMessage());
        }
        // An empty result means the value matches the schema.
        if (!errors.isEmpty()) {
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT,
                    "${field}: The value does not match the JSON schema: ${errors}",
                    MapUtil.mapOf("field", setting.getName(), "errors", errors));
        }
    }

    private Map<?, ?> getJsonSchema(Setting setting) {
        CustomFields customFields = setting.getCustomFields();
        // Missing custom fields mean no schema, so the setting passes.
        if (customFields == null || customFields.asMap() == null) {
            return null;
        }
        Object schema = customFields.asMap().get("_jsonSchema");
        // A "_jsonSchema" entry that is not a map, e.g. a JSON string, is ignored and the setting
        // passes.
        return schema instanceof Map ? (Map<?, ?>) schema : null;
    }
}
