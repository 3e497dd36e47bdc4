package de.solnotor.bpc.module;

import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.RestrictedSetting;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.module.simple.CustomFieldsImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.MapUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * Settings are keyed by name, so a later setting with the same name replaces an earlier one.
 */
public class ModuleConfigurationBuilder {

    private final static Logger LOGGER = LogManager.getLogger(ModuleConfigurationBuilder.class);

    private String moduleId;

    private String instanceId;

    private String instanceType;

    private final Map<String, Setting> settingMap;

    public static ModuleConfigurationBuilder newInstance()
    {
        return new ModuleConfigurationBuilder();
    }

    private ModuleConfigurationBuilder()
    {
        this(null);
    }

    @Deprecated(since = "3.3.11, 3.4.10, 3.5.4, 4.0.7, 4.1.0", forRemoval = true)
    public ModuleConfigurationBuilder(String moduleId) {
        this(moduleId, null);
    }

    @Deprecated(since = "3.3.11, 3.4.10, 3.5.4, 4.0.7, 4.1.0", forRemoval = true)
    public ModuleConfigurationBuilder(String moduleId, String instanceId) {
        this(moduleId, instanceId, null);
    }

    @Deprecated(since = "3.3.11, 3.4.10, 3.5.4, 4.0.7, 4.1.0", forRemoval = true)
    public ModuleConfigurationBuilder(String moduleId, String instanceId, String instanceType) {
        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.instanceType = instanceType;

        settingMap = new HashMap<>();
    }

    public ModuleConfigurationBuilder withModuleId(String moduleId) {
        this.moduleId = moduleId;

        return this;
    }

    public ModuleConfigurationBuilder withInstanceId(String instanceId) {
        this.instanceId = instanceId;

        return this;
    }

    public ModuleConfigurationBuilder withInstanceType(String instanceType) {
        this.instanceType = instanceType;

        return this;
    }

    public ModuleConfigurationBuilder addSetting(String key, Object value, String type) {
        // moduleId, instanceId and instanceType are copied in when the setting is added. Set them
        // with the with-methods before adding settings.
        settingMap.put(key, new SimpleSettingImpl(value, key, type, moduleId, instanceId, instanceType));

        return this;
    }

    public ModuleConfigurationBuilder addSetting(String key, Object value, String type, CustomFields customFields) {
        settingMap.put(key, new SimpleSettingImpl(value, key, type, moduleId, instanceId, instanceType, customFields));

        return this;
    }

    /**
     * Mit dieser Methode werden die Standard-Einstellungen eines Bundles geladen.
     * Die Einstellungen müssen als JSON-Datei im Bundle liegen und werden je nach Format als sortierbar gruppierte,
     * gruppierte oder flache Einstellungen übernommen.
     *
     * @param bundle
     * @param fileName
     *
     * @return ModuleConfigurationBuilder
     */
    public ModuleConfigurationBuilder addSettingsFromFile(Bundle bundle, String fileName) {
        LOGGER.info("addSettingsFromFile bundle={}, fileName={}", bundle, fileName);

        Map<String, Object> loadedSettings = JsonDefaultsUtil.loadJsonFileAsMap(bundle, fileName);

        if (loadedSettings != null) {
            try {
                // Checked in this order: sortable grouped, then grouped, then flat. An empty map
                // counts as sortable grouped and adds nothing.
                if (isSortableGroupedSettings(loadedSettings)) {
                    addSortableGroupedSettings(bundle, loadedSettings);
                }
                else if (isGroupedSettings(loadedSettings)) {
                    addGroupedSettings(bundle, loadedSettings);
                }
                else {
                    addFlatSettings(bundle, loadedSettings);
                }
            }
            catch (Exception ex) {
                // Settings added before the failure stay in the builder; the rest of the file is
                // skipped.
                LOGGER.error("{}: Failed to add settings from file: {}", bundle, fileName, ex);
            }
        }

        return this;
    }

    /**
     * Diese Methode prüft ob es sich bei den Settings um eine "Flat List" handelt. D.h. jede Setting hat einen Namen
     * und ein Value Objekt welches den Key "type" enthält.
     *
     * @param settings
     *
     * @return boolean True, wenn es sich um eine Flat List handelt, sonst false.
     */
    boolean isFlatSettings(Map<String, Object> settings) {
        if (settings != null) {
            // An empty map counts as flat.
            if (settings.size() == 0) {
                return true;
            }

            for (String settingName : settings.keySet()) {
                Object settingValuesObject = settings.get(settingName);

                // Values that are not maps are ignored by this check.
                if (settingValuesObject instanceof Map) {
                    Map<String, Object> settingValues = (Map<String, Object>) settingValuesObject;

                    if (!settingValues.containsKey("type")) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Mit dieser Methode werden die Standard-Einstellungen eines Bundles geladen.
     * Die Einstellungen müssen als JSON-Datei im Bundle liegen.
     *
     * @param bundle
     * @param fileName
     *
     * @return ModuleConfigurationBuilder
     */
    @Deprecated(since = "2.0.7", forRemoval = true)
    public ModuleConfigurationBuilder addFlatSettingsFromFile(Bundle bundle, String fileName) {
        LOGGER.info("addFlatSettingsFromFile bundle={}, fileName={}", bundle, fileName);

        Map<String, Object> flatSettings = JsonDefaultsUtil.loadJsonFileAsMap(bundle, fileName);

        return addFlatSettings(bundle, flatSettings);
    }

    @Deprecated(since = "2.0.7", forRemoval = true)
    private ModuleConfigurationBuilder addFlatSettings(Bundle bundle, Map<String, Object> flatSettings) {
        LOGGER.info("addFlatSettings bundle={}, flatSettings=...", bundle);

        if (flatSettings != null) {
            Map<String, Object> map;

            for (String key : flatSettings.keySet()) {
                // Each value must be a map; any other value fails the cast.
                map = (Map)flatSettings.get(key);

                // Setting Objekt erstellen & hinzufügen
                settingMap.put(key, createSetting(key, map, bundle));

            }
        }

        return this;
    }

    /**
     * Diese Methode prüft ob es sich bei den Settings um eine "Grouped List" handelt. D.h. es wird in der ersten Ebene
     * immer eine Gruppe gebildet, in welche dann mehrere Settings als Objekete vorhanden sind. Als Key dient der Name der Setting.
     *
     * @param settings
     *
     * @return boolean True, wenn es sich um eine "Grouped List" handelt, sonst false.
     */
    boolean isGroupedSettings(Map<String, Object> settings) {
        if (settings != null) {
            if (settings.size() == 0) {
                return true;
            }

            // Durchlaufe die erste Ebene. Dort stehen die Gruppen
            for (String groupName : settings.keySet()) {
                // Groups whose value is not a map are skipped. The answer is decided by the first
                // group that is a map.
                Object groupValueObject = settings.get(groupName);

                // Sind Einstellungen innerhalb der Gruppe
                if (groupValueObject instanceof Map) {
                    Map<String, Object> settingsOfGroup = (Map<String, Object>) groupValueObject;

                    for (String settingName : settingsOfGroup.keySet()) {
                        Object settingValueObject = settingsOfGroup.get(settingName);

                        if (settingValueObject instanceof Map) {
                            // Diese Abstufung stimmt das könnte eine Group-Setting String sein
                        }
                        else {
                            return false;
                        }
                    }

                    // Only this first map-valued group is inspected.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Mit dieser Methode werden die Standard-Einstellungen eines Bundles geladen.
     * Die Einstellungen müssen als JSON-Datei im Bundle liegen.
     *
     * Jede Setting welche als Group-Setting angelegt wird, bekommt als Value-Objekt
     * den Schlüssel "_group" eingepflegt, welcher als Value den Gruppen-Namen hat.
     *
     * @param bundle
     * @param fileName
     *
     * @return ModuleConfigurationBuilder
     */
    @Deprecated(since = "3.1.2", forRemoval = true)
    public ModuleConfigurationBuilder addGroupedSettingsFromFile(Bundle bundle, String fileName) {
        LOGGER.info("addGroupedSettingsFromFile bundle={}, fileName={}", bundle, fileName);

        Map<String, Object> groupedSettings = JsonDefaultsUtil.loadJsonFileAsMap(bundle, fileName);

        return addGroupedSettings(bundle, groupedSettings);
    }

    @Deprecated(since = "3.1.2", forRemoval = true)
    private ModuleConfigurationBuilder addGroupedSettings(Bundle bundle, Map<String, Object> groupedSettings) {
        LOGGER.info("addGroupedSettings bundle={}, groupedSettings=...", bundle);

        if (groupedSettings != null) {
            Map<String, Object> settingsOfGroup;
            Map<String, Object> map;

            for (String group : groupedSettings.keySet()) {
                settingsOfGroup = (Map) groupedSettings.get(group);

                for (String key : settingsOfGroup.keySet()) {
                    // Die Gruppe wird mit gespeichert
                    map = (Map)settingsOfGroup.get(key);
                    // Writes into the loaded map, and this group name ends up in the setting's
                    // custom fields.
                    map.put("_group", group);

                    // Setting Objekt erstellen & hinzufügen
                    settingMap.put(key, createSetting(key, map, bundle));

                }
            }
        }

        return this;
    }

    boolean isSortableGroupedSettings(Map<String, Object> settings) {
        // Prüfen ob es Settings gibt und diese nicht NULL sind
        if (settings != null) {
            // Wenn die Map leer ist, z.B. "{}" dann soll diese als 'SortableGroupedSettings' behandelt werden
            if (settings.size() == 0) {
                return true;
            }

            // Durchlaufe die erste Ebene. Dort stehen die Gruppen
            for (String groupName : settings.keySet()) {

                Object groupValueObject = settings.get(groupName);

                // Sind Einstellungen innerhalb der Gruppe
                if (groupValueObject instanceof Map) {

                    Map<String, Object> entriesOfGroup = (Map<String, Object>) groupValueObject;
                    long groupSortPriority = MapUtil.getValueAsLong(entriesOfGroup, "sortPriority", -1);
                    List<Map<String, Object>> settingsOfGroup = MapUtil.getValueAsList(entriesOfGroup, "settings", null);
                    if ((groupSortPriority == -1) && (settingsOfGroup == null)) {
                        // Diese Abstufung stimmt das könnte eine SortableGrouped-Setting String sein
                    }
                    else {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     *
     * @param bundle
     * @param fileName Der Dateiname inkl. Pfad innerhalb des Bundles
     * @return
     */
    public ModuleConfigurationBuilder addSortableGroupedSettingsFromFile(Bundle bundle, String fileName) {
        LOGGER.info("addSortableGroupedSettingsFromFile bundle={}, fileName={}", bundle, fileName);

        Map<String, Object> sortableGroupedSettings = JsonDefaultsUtil.loadJsonFileAsMap(bundle, fileName);

        return addSortableGroupedSettings(bundle, sortableGroupedSettings);
    }

    private ModuleConfigurationBuilder addSortableGroupedSettings(Bundle bundle, Map<String, Object> sortableGroupedSettings) {
        LOGGER.info("addSortableGroupedSettings bundle={}, sortableGroupedSettings=...", bundle);

        String key;
        if (sortableGroupedSettings != null) {

            for (String group : sortableGroupedSettings.keySet()) {

                Map<String, Object> entriesOfGroup = (Map)sortableGroupedSettings.get(group);

                long groupSortPriority = MapUtil.getValueAsLong(entriesOfGroup, "sortPriority", -1);

                // A group without a "settings" list makes the loop below throw. From
                // addSettingsFromFile this is logged, and groups added earlier stay.
                List<Map<String, Object>> settingsOfGroup = MapUtil.getValueAsList(entriesOfGroup, "settings", null);

                for (Map<String, Object> map : settingsOfGroup) {
                    map.put("_group", group);
                    // Only a positive priority is stored; zero, negative and missing priorities
                    // leave "_groupSortPriority" unset.
                    if (groupSortPriority > 0) {
                        map.put("_groupSortPriority", groupSortPriority);
                    }

                    // Here the setting key comes from the "name" entry, not from a map key.
                    key = (String)map.get("name");

                    // Setting Objekt erstellen & hinzufügen
                    settingMap.put(key, createSetting(key, map, bundle));

                }
            }
        }

        return this;
    }

    /**
     * Erstellt ein Setting Object vom Typ SimpleSettingImpl.
     * Ein Type speziell für das BPC.
     *
     * @param key
     * @param map
     * @param bundle
     * @return
     */
    private Setting createSetting(String key, Map<String, Object> map, Bundle bundle) {

        String type = (String)map.get("type");
        Object value = map.get("value");

        // A "json" setting given as a string is either the path of a .json file in the bundle
        // (surrounding blanks ignored) or inline JSON text. Values that are not strings are kept
        // as they are.
        if ("json".equalsIgnoreCase(type) && value instanceof String) {
            if (((String)value).trim().endsWith(".json")) {
                value = JsonDefaultsUtil.loadJsonFileAsListOrMap(bundle, (String)value);
            }
            else {
                // Der Wert liegt als JSON-String vor und wird in eine Liste oder Map umgewandelt.
                // Eine Prüfung, ob dieser einem definierten JSON-Format genügt, findet in diesem Schritt nicht statt.
                value = JsonDefaultsUtil.parseJsonStringAsListOrMap((String)value);
            }
        }

        // The whole definition map, including type, value and the _group entries, becomes the
        // custom fields.
        CustomFields customFields = new CustomFieldsImpl(map);

        // Role defaults apply only when the definition does not set the field itself.
        if (!customFields.existsField("_writeableByRoles")) {
            customFields.setObjectValue("_writeableByRoles", RestrictedSetting.DefaultWriteableByRoles);
        }

        if (!customFields.existsField("_readableByRoles")) {
            customFields.setObjectValue("_readableByRoles", RestrictedSetting.DefaultReadableByRoles);
        }

        // Setting Objekt erstellen
        return new SimpleSettingImpl(value, key, type, moduleId, instanceId, instanceType, customFields);
    }

    public ModuleConfigurationBuilder addSettings(Collection<Setting> settings) {

        if (settings != null) {

            // Each setting is copied with this builder's current IDs, replacing the IDs it
            // carried.
            for (Setting setting : settings) {
                settingMap.put(
                        setting.getName(),
                        new SimpleSettingImpl(
                                setting.getValue(),
                                setting.getName(),
                                setting.getType(),
                                moduleId,
                                instanceId,
                                instanceType,
                                new CustomFieldsImpl(setting.getCustomFields())
                        )
                );
            }
        }

        return this;
    }

    /**
     * @deprecated Use ModuleConfigurationBuilder::build()
     */
    @Deprecated(since = "3.3.11, 3.4.10, 3.5.4, 4.0.7, 4.1.0", forRemoval = true)
    public ModuleConfiguration getModuleConfiguration() {
        return build();
    }

    public ModuleConfiguration build() {
        return new SimpleModuleConfig(settingMap);
    }
}
