/*
 * Tests the core bundle service against the running test program. It covers the theme list and
 * theme config read from bundles installed at test time, session checks with a real sign-in
 * cookie, and the user-flow identity provider being unused under the local provider. It also
 * covers master and slave switching through the plugin link's event. All tests share one program
 * per JVM. Tests that change bundles, core settings or the master role therefore restore them in
 * finally blocks.
 */
package de.solnotor.bpc.core;

import static de.solnotor.bpc.core.opensearch.plugin.SecondServer.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.Http;
import de.solnotor.bpc.ServletRequests;
import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.response.BpcTheme;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageFactory;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class CoreBundleServiceTest {

    /**
     * The servlet requests below are built on this URL, with a theme query parameter appended
     * where a test needs it.
     */
    private static final String URL = "http://127.0.0.1:" + TestProgram.HTTP_PORT + "/cxf/bpc/loggers/all";

    @Test
    void themeBundlesAreListedAndTheChosenThemeGivesTheConfig() throws Exception {
        CoreBundleService coreBundleService = TestProgram.service(CoreBundleService.class);
        // The original settings are kept so the finally block can restore them by passing them
        // back to updateSetting.
        ModuleConfiguration core = TestProgram.service(ModuleManager.class).getModuleByClass(CoreModule.class).getConfiguration();
        Setting themeName = core.getSetting("theme_name");
        Setting clientPath = core.getSetting("clientPath");
        // This bundle declares no theme type, so it is not listed as a theme; the assertion below
        // expects its config when no bundle of the configured theme exists.
        Bundle frontend = install("de.solnotor.bpc.fe.core", Map.of("Bundle-Name", "Core (Frontend)"), "{\"primary\": \"white\"}");
        // This bundle declares itself a theme with id tcbs-dark. Its config has one absolute and
        // one relative icon path, to check how clientPath is applied.
        Bundle theme = install("tcbs.theme.dark", Map.of("Bundle-Name", "Dark", "BPC-Bundle-Type", "theme", "BPC-Bundle-Id", "tcbs-dark"),
                "{\"primary\": \"black\", \"appLoaderIcon\": \"/img/loader.svg\", \"favIcon\": \"img/fav.ico\"}");
        try {
            // Only the theme bundle is listed, keyed by its BPC-Bundle-Id and named by its
            // Bundle-Name.
            assertEquals(Map.of("tcbs-dark", "Dark"), coreBundleService.getThemeBundles().stream()
                    .collect(Collectors.toMap(BpcTheme::getId, BpcTheme::getName)));
            assertEquals("white", coreBundleService.getThemeConfig(ServletRequests.get(URL)).get("primary"), "no bundle of the configured theme");
            // A theme query parameter picks that theme's bundle directly.
            assertEquals("black", coreBundleService.getThemeConfig(ServletRequests.get(URL + "?theme=tcbs-dark")).get("primary"));

            core.updateSetting(new SimpleSettingImpl(themeName, "tcbs-dark"));
            core.updateSetting(new SimpleSettingImpl(clientPath, "/bpc"));
            // With theme_name set to tcbs-dark, an unknown theme parameter falls back to the
            // configured theme.
            Map<String, Object> config = coreBundleService.getThemeConfig(ServletRequests.get(URL + "?theme=unknown"));
            assertEquals("black", config.get("primary"));
            // clientPath /bpc is put before the absolute /img/loader.svg, while the relative
            // img/fav.ico stays as it is.
            assertEquals("/bpc/img/loader.svg", config.get("appLoaderIcon"));
            assertEquals("img/fav.ico", config.get("favIcon"));
        } finally {
            theme.uninstall();
            frontend.uninstall();
            // Passing the saved settings back restores their earlier values for the other tests.
            core.updateSetting(themeName);
            core.updateSetting(clientPath);
        }
        // With both bundles uninstalled and the settings restored, the config is an empty map.
        assertEquals(Map.of(), coreBundleService.getThemeConfig(ServletRequests.get(URL)));
    }

    @Test
    void sessionsAndTheUserFlowUnderTheLocalProvider() throws Exception {
        CoreBundleService coreBundleService = TestProgram.service(CoreBundleService.class);
        Http browser = new Http();
        // signIn leaves the session cookie in this client's cookie manager, where it is read out
        // below.
        assertEquals(200, browser.signIn("loggers/all", "admin", "admin").statusCode());
        String cookieName = TestProgram.service(CoreBundleConfiguration.class).getCookieName();
        // The session cookie is the one named by the core configuration; orElseThrow fails the
        // test if sign-in set none.
        String sessionId = browser.cookies().getCookieStore().getCookies().stream()
                .filter(cookie -> cookie.getName().equals(cookieName)).findFirst().orElseThrow().getValue();

        // Only the issued session id is valid; an unknown id or no cookie at all is rejected.
        assertTrue(coreBundleService.hasValidUserSession(ServletRequests.get(URL, new Cookie(cookieName, sessionId))));
        assertFalse(coreBundleService.hasValidUserSession(ServletRequests.get(URL, new Cookie(cookieName, "tcbs-unknown"))));
        assertFalse(coreBundleService.hasValidUserSession(ServletRequests.get(URL)));

        // Under the local provider there is no user flow, so there is no login context and no
        // callback, even for a URL with code, state and session_state.
        assertFalse(coreBundleService.isUserFlowIdentityProviderInUse());
        assertNull(coreBundleService.getUserFlowIdentityProviderLoginContext(ServletRequests.get(URL)));
        assertFalse(coreBundleService.isUserFlowIdentityProviderCallback(ServletRequests.get(URL + "?code=c&state=s&session_state=x")));
    }

    @Test
    void thePluginMakesThisServerMasterOrSlave() throws Exception {
        CoreBundleService coreBundleService = TestProgram.service(CoreBundleService.class);
        // This server was the first to connect to the plugin, so it starts as master.
        assertTrue(coreBundleService.isMaster(), "the first server connected to the plugin");
        assertFalse(coreBundleService.isSlave());
        try {
            // The role changes asynchronously after the event, so the test waits with until
            // instead of checking at once.
            setAsMasterServer(false);
            until(10, coreBundleService::isSlave);
            assertFalse(coreBundleService.isMaster());
        } finally {
            // Master is restored and awaited in finally so later tests again see this server as
            // master.
            setAsMasterServer(true);
            until(10, coreBundleService::isMaster);
        }
    }

    /** The event the link to the plugin fires on the plugin's SetAsMasterServer message. */
    private static void setAsMasterServer(boolean master) throws Exception {
        // Fires the event on the plugin topic as if the plugin had sent the message, with the
        // message built from JSON by the message factory.
        TestProgram.service(EventManager.class).fireEvent("de/solnotor/os-bpc-plugin", "SetAsMasterServer",
                WebsocketMessageFactory.create("{\"type\": \"SetAsMasterServerWebsocketMessage\", \"masterServer\": " + master + "}"));
    }

    /** A bundle jar with the manifest headers and resources/themeConfig.json, installed into the framework. */
    private static Bundle install(String symbolicName, Map<String, String> headers, String themeConfig) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", symbolicName);
        attributes.putValue("Bundle-Version", "1.0.0");
        headers.forEach(attributes::putValue);
        // The jar is named after the symbolic name under target/tcbs-bundles, and a jar from an
        // earlier run is overwritten.
        Path jar = Files.createDirectories(Paths.get("target", "tcbs-bundles")).resolve(symbolicName + ".jar");
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
            // A directory entry comes first; each putNextEntry closes the entry before it.
            jarOut.putNextEntry(new JarEntry("resources/"));
            jarOut.putNextEntry(new JarEntry("resources/themeConfig.json"));
            jarOut.write(themeConfig.getBytes(StandardCharsets.UTF_8));
        }
        // installBundle takes a location string, here the jar's file URI; the bundle is installed
        // but not started.
        return TestProgram.start().installBundle(jar.toUri().toString());
    }
}
