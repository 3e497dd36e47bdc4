package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValue;

/**
 * A setting held in memory. Its id is "moduleId_instanceId_name", the id of its document in the
 * bpc-configuration index. The "id" of its JSON form is ignored when it is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleSettingImpl implements Setting {

    private Object value;

    /**
     * Name and type are final: the configuration keys settings by name, so renaming means a new
     * setting.
     */
    private final String name;

    private final String type;

    private String moduleId;

    private String instanceId;

    private String instanceType;

    private final CustomFields customFields;

    public SimpleSettingImpl(Object value, String name, String type, String moduleId, String instanceId, String instanceType) {
        this(value, name, type, moduleId, instanceId, instanceType, null);
    }

    /**
     * @param customFields used as given; null gives empty custom fields
     */
    @JsonCreator
    public SimpleSettingImpl(@JsonProperty("value") Object value, @JsonProperty("name") String name, @JsonProperty("type") String type,
                             @JsonProperty("moduleId") String moduleId, @JsonProperty("instanceId") String instanceId,
                             @JsonProperty("instanceType") String instanceType,
                             @JsonProperty("customFields") @JsonDeserialize(as = CustomFieldsImpl.class) CustomFields customFields) {
        this.value = value;
        this.name = name;
        this.type = type;
        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.instanceType = instanceType;
        // The given custom fields are kept, not copied.
        this.customFields = customFields == null ? new CustomFieldsImpl() : customFields;
    }

    /**
     * A copy of the setting with copied custom fields (the value itself is shared).
     */
    public SimpleSettingImpl(Setting setting) {
        // A mutable value such as a map or list is then changed through both settings.
        this(setting, setting.getValue());
    }

    /**
     * A copy of the setting with the given value and copied custom fields.
     */
    public SimpleSettingImpl(Setting setting, Object value) {
        // Only the map of custom fields is copied; values nested in it are shared.
        this(value, setting.getName(), setting.getType(), setting.getModuleId(), setting.getInstanceId(), setting.getInstanceType(),
                new CustomFieldsImpl(setting.getCustomFields()));
    }

    @Override
    public String getId() {
        // E.g. module "m", instance "noinstance", name "port" gives "m_noinstance_port"; a null
        // part appears as "null".
        return this.moduleId + "_" + this.instanceId + "_" + this.name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public SettingValue getSettingValue() {
        return new SimpleSettingValueImpl(this);
    }

    @Override
    public CustomFields getCustomFields() {
        return this.customFields;
    }

    @Override
    public String getModuleId() {
        return this.moduleId;
    }

    @Override
    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    @Override
    public String getInstanceId() {
        return this.instanceId;
    }

    @Override
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    @Override
    public String getInstanceType() {
        return this.instanceType;
    }

    @Override
    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    /**
     * Leaves out the value, which may hold passwords.
     */
    @Override
    public String toString() {
        return "SimpleSettingImpl{id='" + getId() + "', type='" + type + "', instanceType='" + instanceType + "'}";
    }
}
