package de.solnotor.bpc.core.auth.keycloak.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A realm or client role as the Keycloak admin API returns it (RoleRepresentation).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record KeycloakRoleDto(String id, String name) {
}
