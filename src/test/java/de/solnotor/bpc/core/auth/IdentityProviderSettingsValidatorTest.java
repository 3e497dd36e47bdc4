/*
 * Runs identity provider settings through ModuleManager.validateModuleInstanceSettings without
 * storing anything. The changed values are set against the stored settings of the
 * identity_provider instance of the backend connections module. One test expects a complete OIDC
 * configuration with a discovery server running to yield an empty list. The other feeds one faulty
 * set at a time and expects a ValidationException whose message is the matching error key. The
 * OIDC sets come from IdentityProviderSwitch.settings, so each case differs from a valid set only
 * in the entries it overrides.
 */
package de.solnotor.bpc.core.auth;

import static de.solnotor.bpc.core.auth.IdentityProviderSwitch.BASE_URL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.oidc.OidcProviderStandIn;

/**
 * The identity provider settings as the module manager validates them before they are stored.
 */
class IdentityProviderSettingsValidatorTest {

    @Test
    void completeOidcSettingsWithAReachableProviderPass() throws Exception {
        // Port 0 lets the system pick a free port; the provider serves a discovery document at
        // discoveryUri, so the reachability check can succeed.
        try (OidcProviderStandIn provider = new OidcProviderStandIn(0, BASE_URL)) {
            Map<String, Object> settings = new LinkedHashMap<>(oidc(provider.discoveryUri()));
            settings.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_SESSION_EXPIRATION_MINUTES, 60);
            settings.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_MAPPINGS,
                    Map.of("users", Map.of("jdoe", Map.of("assignedRoles", List.of("LOGGERS_ADMIN")))));
            // An empty list of results means the settings passed.
            assertEquals(List.of(), validate(settings));
        }
    }

    @Test
    void faultySettingsAreRefusedWithTheirReason() throws Exception {
        // A path on the program's own HTTP server that serves no provider; the cases that use it
        // expect an error key other than the URL ones.
        String discoveryUri = "http://127.0.0.1:" + TestProgram.HTTP_PORT + "/cxf/bpc/no-such-provider";
        // Zero minutes is below the minimum session expiration, while the passing case uses 60.
        assertRefused("CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_MIN_NUMERIC_VALUE",
                Map.of(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_SESSION_EXPIRATION_MINUTES, 0));
        // "groups" is not accepted as a top-level key of the mappings, unlike "users" in the
        // passing case.
        assertRefused("CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_INVALID_TOP_LEVEL_KEY_IN_MAPPINGS",
                Map.of(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_MAPPINGS, Map.of("groups", Map.of())));
        // Role names written in other cases than the "LOGGERS_ADMIN" of the passing case make the
        // mappings value invalid, both under users and under organisations.
        assertRefused("CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_INVALID_MAPPINGS_VALUE",
                Map.of(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_MAPPINGS, Map.of(
                        "users", Map.of("jdoe", Map.of("assignedRoles", List.of("Admin"))),
                        "organisations", Map.of("sales", Map.of("assignedRoles", List.of("admin"))))));

        Map<String, Object> lowerCasePkce = new LinkedHashMap<>(oidc(discoveryUri));
        // The helper's "S256" passes, so only the lower-case spelling differs here.
        lowerCasePkce.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_PKCE_METHOD, "s256");
        assertRefused("CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_UNKNOWN_PKCE_METHOD", lowerCasePkce);
        Map<String, Object> noClientId = new LinkedHashMap<>(oidc(discoveryUri));
        // A client id made of only a blank counts as missing.
        noClientId.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_CLIENT_ID, " ");
        assertRefused("CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_OIDC", noClientId);
        Map<String, Object> keycloakWithoutRedirect = new LinkedHashMap<>(oidc(discoveryUri));
        // With the provider set to keycloak, an empty post-logout redirect list is refused with a
        // keycloak-specific key.
        keycloakWithoutRedirect.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_POST_LOGOUT_REDIRECT_URI, List.of());
        keycloakWithoutRedirect.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER, "keycloak");
        assertRefused("CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_KEYCLOAK", keycloakWithoutRedirect);
        // A well-formed but unreachable discovery URI fails with the plain URL key, while text
        // that is no URI at all fails with the syntax-related key.
        assertRefused("CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL", oidc("http://127.0.0.1:1/realms/test/.well-known/openid-configuration"));
        assertRefused("CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_SYNTAX_RELATED", oidc("no uri at all"));

        // jdbc without any data source name is refused with one key, and a name that no data
        // source carries is refused with another.
        assertRefused("CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_JDBC_DATASOURCE_MISSING",
                Map.of(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER, "jdbc"));
        assertRefused("CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_JDBC_DATASOURCE_DOES_NOT_EXIST",
                Map.of(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER, "jdbc",
                        IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_JDBC_DATASOURCE, "tidpv-no-such-datasource"));
    }

    private static Map<String, Object> oidc(String discoveryUri) {
        return IdentityProviderSwitch.settings("oidc", discoveryUri, "bpc", "secret", BASE_URL + "loggers/all");
    }

    /**
     * The key also serves as the assertThrows message, and the exception details are printed if
     * the key differs, so a failure shows which case failed and why.
     */
    private static void assertRefused(String messageKey, Map<String, Object> settings) {
        ValidationException refused = assertThrows(ValidationException.class, () -> validate(settings), messageKey);
        assertEquals(messageKey, refused.getMessage(), String.valueOf(refused.getDetails()));
    }

    /** Validates the settings changed against the stored ones, as an update of the instance does. */
    private static List<?> validate(Map<String, Object> changes) throws Exception {
        ModuleConfiguration configuration = TestProgram.service(ModuleManager.class).getModuleByClass(BackendConnectionsModule.class)
                .getModuleInstanceById(IdentityProviderInstanceType.NAME).getConfiguration();
        List<Setting> settings = new ArrayList<>();
        // Each change keeps the stored setting's name and type and swaps only the value, so every
        // key in changes must be an existing setting name.
        changes.forEach((name, value) -> settings.add(new SimpleSettingImpl(configuration.getSetting(name), value)));
        // The stored settings go in as the current state and the changed ones as the update, the
        // same pair an update of the instance validates.
        return TestProgram.service(ModuleManager.class).validateModuleInstanceSettings("backendconnection", IdentityProviderInstanceType.NAME,
                IdentityProviderInstanceType.NAME, configuration.getSettings().values(), settings);
    }
}
