package de.solnotor.bpc.core.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The identity provider mappings setting: organisations, roles and rights assigned to users,
 * organisations, roles and rights, e.g.
 * <pre>
 * {
 *   "users":         { "alice": { "assignedOrganisations": ["sales"], "assignedRoles": ["viewer"] } },
 *   "organisations": { "sales": { "assignedRights": ["loadModule_monitor"] } },
 *   "roles":         { "viewer": { "assignedRights": ["loadModule_dashboard"] } },
 *   "rights":        { "loadModule_monitor": {} }
 * }
 * </pre>
 * An entry applies to whoever has the user name, organisation, role or right it is listed under
 * and grants the values it assigns. Top-level keys are matched without regard to case.
 */
public class IdentityProviderMappings {

    public static final String USERS = "users";
    public static final String ORGANISATIONS = "organisations";
    public static final String ROLES = "roles";
    public static final String RIGHTS = "rights";

    public static final String ASSIGNED_ORGANISATIONS = "assignedOrganisations";
    public static final String ASSIGNED_ROLES = "assignedRoles";
    public static final String ASSIGNED_RIGHTS = "assignedRights";

    /**
     * top-level key (lower case) -> entry name -> assigned key -> values
     */
    private final Map<String, Map<String, Map<String, List<String>>>> mappings = new HashMap<>();

    /**
     * A null setting gives empty mappings. Values that are not maps, or assigned values that are
     * not lists, are skipped without error. Keys are turned into text with String.valueOf.
     */
    public IdentityProviderMappings(Map<String, Object> mappingsSetting) {
        if (mappingsSetting == null) return;
        for (Map.Entry<String, Object> topLevel : mappingsSetting.entrySet()) {
            if (!(topLevel.getValue() instanceof Map)) continue;
            Map<String, Map<String, List<String>>> entries = getSection(topLevel.getKey());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) topLevel.getValue()).entrySet()) {
                // The entry is created before its value is checked, so a name listed with a
                // non-map value (e.g. "rights": { "x": null }) still counts in getAllNames.
                Map<String, List<String>> assignments = entries.computeIfAbsent(String.valueOf(entry.getKey()), k -> new HashMap<>());
                if (!(entry.getValue() instanceof Map)) continue;
                for (Map.Entry<?, ?> assigned : ((Map<?, ?>) entry.getValue()).entrySet()) {
                    if (!(assigned.getValue() instanceof List)) continue;
                    List<String> values = assignments.computeIfAbsent(String.valueOf(assigned.getKey()), k -> new ArrayList<>());
                    for (Object value : (List<?>) assigned.getValue()) {
                        // Null values are dropped and repeated values are kept once. Values are
                        // stored as their toString text, so a number 1 becomes "1".
                        if (value != null && !values.contains(value.toString())) values.add(value.toString());
                    }
                }
            }
        }
    }

    /**
     * Only top-level keys are lower-cased, so "Users" and "users" share one section. Entry names
     * and assigned keys stay case-sensitive.
     */
    private Map<String, Map<String, List<String>>> getSection(String topLevelKey) {
        return mappings.computeIfAbsent(topLevelKey.toLowerCase(), k -> new HashMap<>());
    }

    /**
     * Unlike getSection, this never creates a section, so reading leaves the mappings unchanged.
     * Anything written into the returned default map is lost.
     */
    private Map<String, Map<String, List<String>>> readSection(String topLevelKey) {
        return mappings.getOrDefault(topLevelKey.toLowerCase(), new HashMap<>());
    }

    /**
     * The names listed under the top-level key plus every value assigned with assignedKey
     * anywhere.
     */
    public Set<String> getAllNames(String topLevelKey, String assignedKey) {
        // The names listed in the section come first, then assigned values. Sections are HashMaps,
        // so the order is not that of the setting.
        Set<String> result = new LinkedHashSet<>(readSection(topLevelKey).keySet());
        // Every section is scanned, so "sales" assigned to a user counts as an organisation even
        // with no "sales" entry under "organisations".
        for (Map<String, Map<String, List<String>>> section : mappings.values()) {
            for (Map<String, List<String>> assignments : section.values()) {
                List<String> values = assignments.get(assignedKey);
                if (values != null) result.addAll(values);
            }
        }
        return result;
    }

    /**
     * The values assigned with assignedKey to the entry name under the top-level key; empty
     * when there is none.
     */
    public List<String> getAssigned(String topLevelKey, String name, String assignedKey) {
        Map<String, List<String>> assignments = readSection(topLevelKey).get(name);
        if (assignments == null) return new ArrayList<>();
        List<String> values = assignments.get(assignedKey);
        // The result is a copy, so changing it leaves the mappings unchanged.
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    /**
     * @return false when the value was assigned already
     */
    public boolean assign(String topLevelKey, String name, String assignedKey, String value) {
        // Creates the section, the entry and the list as needed.
        List<String> values = getSection(topLevelKey)
                .computeIfAbsent(name, k -> new HashMap<>())
                .computeIfAbsent(assignedKey, k -> new ArrayList<>());
        if (values.contains(value)) return false;
        return values.add(value);
    }

    /**
     * @return false when the value was not assigned
     */
    public boolean unassign(String topLevelKey, String name, String assignedKey, String value) {
        // An emptied list and its entry stay in place, so the entry name still appears in
        // getAllNames.
        Map<String, List<String>> assignments = readSection(topLevelKey).get(name);
        if (assignments == null || assignments.get(assignedKey) == null) return false;
        return assignments.get(assignedKey).remove(value);
    }
}
