package de.solnotor.bpc.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A collection of settings, possibly of several modules and instances.
 */
public interface Settings extends Iterable<Setting> {

    boolean isEmpty();

    int size();

    /**
     * @return this instance
     */
    Settings add(Setting setting);

    Set<String> getNames();

    Set<String> getIDs();

    Set<String> getModuleIDs();

    Set<String> getInstanceIDs();

    Set<String> getInstanceTypes();

    /**
     * These filters return Settings again, so they can be chained, e.g. by module id and then by
     * instance id.
     */
    Settings getSettingsOfModuleId(String moduleId);

    Settings getSettingsOfInstanceId(String instanceId);

    Settings getSettingsByNames(Set<String> names);

    /**
     * @return copies of the settings with masked passwords
     */
    List<Setting> maskPasswords();

    /**
     * Replaces masked passwords by the values of the existing settings of the same names.
     */
    void unmaskPasswords(Settings existingSettings);

    void clearMaskedPasswords();

    List<Setting> asList();

    /**
     * @return the settings by name
     */
    Map<String, Setting> asMap();
}
