package de.solnotor.bpc.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.jaas.JaasProvider;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Switches the running program to a user flow identity provider (the settings of the
 * identity_provider instance, as an administrator stores them) and back to the local one on close.
 */
public final class IdentityProviderSwitch implements AutoCloseable {

    /**
     * Ends with a slash because paths such as "loggers/all" and "signed-out" are appended as they
     * are.
     */
    public static final String BASE_URL = "http://127.0.0.1:" + TestProgram.HTTP_PORT + "/cxf/bpc/";

    private final ModuleConfiguration configuration;
    /**
     * The Setting objects read before the switch, in the order they were changed. close() stores
     * them again in reverse.
     */
    private final List<Setting> previous = new ArrayList<>();

    private IdentityProviderSwitch(ModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * The settings of an OIDC or Keycloak provider with the discovery document at discoveryUri,
     * redirecting back to callbackUrl after the login and to BASE_URL + "signed-out" after the
     * logout; roles come from the claim realm_access.roles, organisations from groups.
     */
    public static Map<String, Object> settings(String identityProvider, String discoveryUri, String clientId, String clientSecret, String callbackUrl) {
        Map<String, Object> settings = new LinkedHashMap<>();
        // URI settings are lists of maps with a "uri" key. An empty list stands for no URI, as the
        // Keycloak case in the validator test uses.
        settings.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_METADATA_DISCOVERY_URI, List.of(Map.of("uri", discoveryUri)));
        settings.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_POST_AUTHENTICATION_REDIRECT_URI, List.of(Map.of("uri", callbackUrl)));
        settings.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_POST_LOGOUT_REDIRECT_URI, List.of(Map.of("uri", BASE_URL + "signed-out")));
        settings.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_CLIENT_ID, clientId);
        settings.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_CLIENT_SECRET, clientSecret);
        settings.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_SCOPE, "openid profile email");
        settings.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_CLAIM_NAME_ROLES, "realm_access.roles");
        settings.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_CLAIM_NAME_ORGANISATIONS, "groups");
        settings.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_PKCE_METHOD, "S256");
        // Put last so the LinkedHashMap order makes the provider name the last setting that to()
        // stores.
        settings.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER, identityProvider);
        return settings;
    }

    /** Stores the settings (the provider name last) and waits until the program uses the provider. */
    public static IdentityProviderSwitch to(Map<String, Object> settings, Class<? extends IdentityProvider> providerClass) throws Exception {
        IdentityProviderSwitch change = new IdentityProviderSwitch(TestProgram.service(ModuleManager.class)
                .getModuleByClass(BackendConnectionsModule.class).getModuleInstanceById(IdentityProviderInstanceType.NAME).getConfiguration());
        List<Setting> updates = new ArrayList<>();
        settings.forEach((name, value) -> {
            Setting setting = change.configuration.getSetting(name);
            // Read before any update, so close() has the old values to store again.
            change.previous.add(setting);
            updates.add(new SimpleSettingImpl(setting, value));
        });
        try {
            change.apply(updates, providerClass);
        } catch (Exception | AssertionError ex) {
            change.close();
            throw ex;
        }
        return change;
    }

    /** Switches to the JAAS realm of that name, with the other settings given. */
    public static IdentityProviderSwitch use(String realm, Map<String, Object> settings) throws Exception {
        Map<String, Object> all = new LinkedHashMap<>(settings);
        // Stored after the other settings. If settings already holds this name, put keeps its
        // earlier position in the order.
        all.put(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER, realm);
        return to(all, JaasProvider.class);
    }

    public JaasProvider provider() throws Exception {
        return (JaasProvider) current();
    }

    /** The provider the program uses now. */
    public static IdentityProvider current() throws Exception {
        return TestProgram.service(ModuleManager.class).getModuleByClass(CoreModule.class).getIdentityProvider();
    }

    /** A browser following the login URI to the provider: the URI the provider redirects back to. */
    public static String authorize(URI loginUri) throws Exception {
        // A client from newHttpClient does not follow redirects by default, so the 302 and its
        // Location reach the caller.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(loginUri).GET().build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, response.statusCode(), response.body());
        return response.headers().firstValue("Location").orElseThrow();
    }

    /** Stores the previous settings again, the provider name first, and waits until the program uses the local provider. */
    @Override
    public void close() throws Exception {
        List<Setting> settings = new ArrayList<>(previous);
        // Reversed so the provider name, stored last by to(), is restored first.
        Collections.reverse(settings);
        apply(settings, JaasProvider.class);
    }

    /**
     * Each stored setting announces an update of the instance, which rebuilds the provider; so the
     * provider name goes last when switching to a provider and first when switching back, and the
     * provider counts once it stays the same for a second.
     */
    private void apply(List<Setting> settings, Class<? extends IdentityProvider> providerClass) throws Exception {
        for (Setting setting : settings) {
            configuration.updateSetting(setting);
        }
        IdentityProvider provider = null;
        // Polls every 100 ms, at most 300 times (30 seconds). It stops early after ten polls in a
        // row, about one second, with the same stable provider.
        for (int i = 0, unchanged = 0; i < 300 && unchanged < 10; i++, Thread.sleep(100)) {
            IdentityProvider now = current();
            // Compared by identity: a rebuilt provider is a new instance and sets the count back
            // to 0.
            unchanged = now == provider && now.getClass() == providerClass && isConfiguredRealm(now) ? unchanged + 1 : 0;
            provider = now;
        }
        // If nothing stayed stable within 30 seconds, only the class is checked here, not the
        // realm.
        assertEquals(providerClass, current().getClass());
    }

    /** A JAAS provider uses the realm the settings name ("jdbc", "inubit", else "karaf"). */
    private boolean isConfiguredRealm(IdentityProvider provider) {
        // Read from the stored settings, so in close() it is the restored name.
        String name = configuration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER).asString();
        return !(provider instanceof JaasProvider jaasProvider)
                || jaasProvider.getLoginContextId().equals(List.of(JaasProvider.JDBC, JaasProvider.INUBIT).contains(name) ? name : JaasProvider.KARAF);
    }
}
