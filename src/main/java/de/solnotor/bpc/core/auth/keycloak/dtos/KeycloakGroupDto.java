/*
 * Holds one Keycloak group read from the admin API's JSON, where unknown properties are skipped
 * and subGroups nests further instances of the same type.
 */
package de.solnotor.bpc.core.auth.keycloak.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A group as the Keycloak admin API returns it (GroupRepresentation), with its sub groups.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeycloakGroupDto {

    private String id;
    private String name;
    private String path;
    /**
     * Stays null when the JSON has no subGroups entry, so callers must check it before iterating.
     */
    private List<KeycloakGroupDto> subGroups;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<KeycloakGroupDto> getSubGroups() {
        return subGroups;
    }

    public void setSubGroups(List<KeycloakGroupDto> subGroups) {
        this.subGroups = subGroups;
    }
}
