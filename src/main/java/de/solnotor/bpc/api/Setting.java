package de.solnotor.bpc.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One named and typed setting of a module or module instance.
 */
public interface Setting {

    String getId();

    String getName();

    /**
     * The raw value; getSettingValue offers typed access with defaults.
     */
    Object getValue();

    /**
     * @return the type, e.g. "text", "password" or "json"
     */
    String getType();

    /**
     * @return the value with typed accessors
     */
    @JsonIgnore
    SettingValue getSettingValue();

    CustomFields getCustomFields();

    String getModuleId();

    /**
     * Each setting carries its owner's module id, instance id and instance type, so one Settings
     * collection can mix modules and instances.
     */
    void setModuleId(String moduleId);

    String getInstanceId();

    void setInstanceId(String instanceId);

    String getInstanceType();

    void setInstanceType(String instanceType);
}
