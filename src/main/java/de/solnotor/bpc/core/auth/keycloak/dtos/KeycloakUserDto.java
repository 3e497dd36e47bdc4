package de.solnotor.bpc.core.auth.keycloak.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user as the Keycloak admin API returns it (UserRepresentation), reduced to what the core
 * uses. The id is Keycloak's internal one; the core identifies users by username.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record KeycloakUserDto(String id, String username, String firstName, String lastName, String email) {
}
