/*
 * Exercises the sign-in filter of the running program with the local provider. A request without a
 * session or with a wrong password gets 401. A signed-in user who lacks both the role and the
 * right for a resource gets 403. The tests also check that a changed password replaces the old one
 * and that an unknown provider name fails validation, and each test restores what it changed in
 * finally.
 */
package de.solnotor.bpc.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.Http;
import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SignInTest {

    private static ModuleConfiguration identityProviderConfiguration() throws Exception {
        return TestProgram.service(ModuleManager.class).getModuleByClass(BackendConnectionsModule.class)
                .getModuleInstanceById(IdentityProviderInstanceType.NAME).getConfiguration();
    }

    @Test
    void theFilterAsksForASessionAndThenForTheRoleOrTheRight() throws Exception {
        // A request with no session at all and a sign-in with a wrong password both give 401.
        assertEquals(401, new Http().get("loggers/all").statusCode());
        assertEquals(401, new Http().signIn("loggers/all", "admin", "wrong").statusCode());

        ModuleConfiguration configuration = identityProviderConfiguration();
        Setting mappings = configuration.getSetting(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_MAPPINGS);
        // Grants user "user" one right and no role; the old setting stays in mappings so that
        // finally can store it again.
        configuration.updateSetting(new SimpleSettingImpl(mappings,
                Map.of("users", Map.of("user", Map.of("assignedRights", List.of("LOGGERS_LIST_VALID_LEVELS"))))));
        try {
            // The provider is rebuilt from the new mappings in the background.
            int status = 0;
            // Tries up to 100 times, 100 ms apart, because the update returns before the rebuilt
            // provider is in place.
            for (int i = 0; i < 100 && status != 200; i++, Thread.sleep(100)) {
                status = new Http().signIn("loggers/levels/valid", "user", "user").statusCode();
            }
            assertEquals(200, status, "the right alone is enough");
            Http user = new Http();
            // The sign-in succeeds, but loggers/all needs a role or right this user was not given,
            // so access ends in 403.
            assertEquals(403, user.signIn("loggers/all", "user", "user").statusCode(), "neither the role nor the right");
            assertEquals(200, new Http().signIn("loggers/all", "admin", "admin").statusCode(), "the role alone is enough");
        } finally {
            configuration.updateSetting(mappings);
        }
    }

    @Test
    void aChangedPasswordIsTheOneThatSignsIn() throws Exception {
        CoreModule coreModule = TestProgram.service(ModuleManager.class).getModuleByClass(CoreModule.class);
        coreModule.getIdentityProvider().updateUserPassword("user", "user", "changed");
        try {
            assertEquals(401, new Http().signIn("loggers/levels/valid", "user", "user").statusCode());
            // Either status shows the new password was accepted; 403 only means the user may not
            // reach that resource.
            assertTrue(List.of(200, 403).contains(new Http().signIn("loggers/levels/valid", "user", "changed").statusCode()));
        } finally {
            // The same call with old and new swapped restores the original password for later
            // tests.
            coreModule.getIdentityProvider().updateUserPassword("user", "changed", "user");
        }
    }

    @Test
    void anUnknownIdentityProviderIsRefused() throws Exception {
        ModuleConfiguration configuration = identityProviderConfiguration();
        Setting identityProvider = configuration.getSetting(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER);
        // Only validates, so nothing is stored; "ldap" is not an accepted provider name.
        assertThrows(ValidationException.class, () -> TestProgram.service(ModuleManager.class).validateModuleInstanceSettings(
                "backendconnection", IdentityProviderInstanceType.NAME, IdentityProviderInstanceType.NAME,
                configuration.getSettings().values(), List.of(new SimpleSettingImpl(identityProvider, "ldap"))));
    }
}
