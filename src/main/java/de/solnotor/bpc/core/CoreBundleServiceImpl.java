/*
 * Exposes core-server information to other bundles: server identity, master role, maintenance
 * mode, session checks, the user-flow login redirect and theme lookup. Configuration and session
 * data come from OSGi service trackers, while role, identity provider and settings come from a
 * core module object that only exists after the "_core" backend module-loaded event has fired.
 * Methods that need that module throw ModuleNotFoundException until then and again after
 * shutdownService. Themes are resolved by scanning installed bundles and reading their manifest
 * headers and bundled themeConfig.json files.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.auth.UserFlowLoginContext;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.exception.UserFlowIdentityProviderResponseException;
import de.solnotor.bpc.api.response.BpcTheme;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.core.resource.response.BpcThemeImpl;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UriQueryUtil;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Default implementation of the {@link CoreBundleService}.
 */
public class CoreBundleServiceImpl implements CoreBundleService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(CoreBundleServiceImpl.class);

    /**
     * Used both to build the trackers and event registration and to enumerate installed bundles
     * for the theme lookups.
     */
    private final BundleContext bundleContext;

    /**
     * Supplies the server UUID and maintenance flag; each call fetches the tracked service anew
     * and propagates ServiceNotFoundException.
     */
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    /**
     * Resolves session ids from requests and checks whether they exist.
     */
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    /**
     * Holds the "_core" module-loaded handler so shutdownService can unregister it.
     */
    private final EventRegistration eventRegistration;

    /**
     * Written by the module-loaded handler on the event thread and cleared on shutdown; null means
     * the core module is not available.
     */
    private CoreModule coreModule;

    /**
     * Registers the handler immediately, so coreModule becomes available whenever the "_core"
     * module-loaded event is delivered; before that, module-dependent calls fail.
     */
    public CoreBundleServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        this.eventRegistration = new EventRegistration(bundleContext);
        this.eventRegistration.forBackendModuleLoadedEvents("_core", new CoreModuleLoadedEvent());
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    /**
     * Calls stopAll for this service, unregisters the event handler and drops the module, so any
     * later module-dependent call throws ModuleNotFoundException rather than using stale state.
     */
    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
        eventRegistration.unregisterAllEventHandler();
        coreModule = null;
    }

    /**
     * Single gate for all module access, turning a missing module into a checked
     * ModuleNotFoundException instead of a NullPointerException.
     */
    private CoreModule getCoreModule() throws ModuleNotFoundException {
        if(coreModule == null) {
            throw new ModuleNotFoundException("_core");
        }
        return coreModule;
    }

    @Override
    public String getServerUUID() throws ServiceNotFoundException {
        return coreBundleConfigurationTracker.getService().getServerUUID();
    }

    @Override
    public boolean isMaster() throws ModuleNotFoundException {
        return getCoreModule().isMasterServer();
    }

    @Override
    public boolean isSlave() throws ModuleNotFoundException {
        // Defined as the exact negation of isMaster, so every server with a loaded module is
        // either master or slave.
        return !getCoreModule().isMasterServer();
    }

    @Override
    public boolean isMaintenanceModeEnabled() throws ServiceNotFoundException {
        return coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled();
    }

    @Override
    public boolean hasValidUserSession(HttpServletRequest servletRequest) throws ServiceNotFoundException {
        LOGGER.info("hasValidUserSession servletRequest={}", servletRequest);

        // A null session id short-circuits to false without querying the session store.
        String sessionId = clientSessionManagerTracker.getService().getSessionId(servletRequest);
        return sessionId != null && clientSessionManagerTracker.getService().existsSession(sessionId);
    }

    /**
     * This will get the user flow identity provider from the core module to determine the redirect uri.
     * This will then check if the request is a callback from the user flow identity provider, by checking the query parameters
     *
     * @param servletRequest The request to check.
     * @return {@code true} if the request is a callback from the user flow identity provider.
     * @throws UserFlowIdentityProviderResponseException if the callback carries an error response.
     */
    @Override
    public boolean isUserFlowIdentityProviderCallback(HttpServletRequest servletRequest) throws UserFlowIdentityProviderResponseException {
        LOGGER.info("isUserFlowIdentityProviderCallback servletRequest={}", servletRequest);

        // Any failure other than an error response, including a missing core module, is logged
        // below and yields false rather than propagating.
        try {
            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            // Servers whose provider does not use a user flow never treat a request as a callback.
            if (!(identityProvider instanceof UserFlowIdentityProvider userFlowIdentityProvider)) return false;

            // The expected callback URI is derived from the current request URL, and only its
            // count of query parameters is used below.
            URI postAuthenticationRedirectURI = userFlowIdentityProvider.getPostAuthenticationRedirectUri(servletRequest.getRequestURL().toString());
            Map<String, String> postAuthenticationRedirectURIQueryParams = UriQueryUtil.getQueryParams(postAuthenticationRedirectURI);

            List<String> parameterNamesList = Collections.list(servletRequest.getParameterNames());

            // Remove theme and language
            parameterNamesList.remove("theme");
            // Removing these first keeps client-added theme and language parameters from counting
            // toward the size checks below.
            parameterNamesList.remove("language");

            // A request carrying both error and state is treated as a provider error response and
            // surfaced as an exception, even if code is present as well.
            if (parameterNamesList.size() >= 2 && parameterNamesList.containsAll(Arrays.asList("error", "state"))) {
                throw new UserFlowIdentityProviderResponseException(
                        servletRequest.getParameter("error"),
                        servletRequest.getParameter("error_description"),
                        servletRequest.getParameter("error_uri"),
                        servletRequest.getParameter("state")
                );
            }

            // The callback must carry the redirect URI's query parameters plus state, session_state and code.
            if (
                    parameterNamesList.size() >= postAuthenticationRedirectURIQueryParams.size() + 3
                            && parameterNamesList.containsAll(Arrays.asList("state", "session_state", "code"))
            ) {
                LOGGER.info("isUserFlowIdentityProviderCallback successful");
                return true;
            }
        } catch (UserFlowIdentityProviderResponseException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.warn("Failed to check if the servlet request is a from a user flow identity provider callback.", e);
        }
        return false;
    }

    @Override
    public boolean isUserFlowIdentityProviderInUse() throws ServiceNotFoundException, ModuleNotFoundException {
        LOGGER.info("isUserFlowIdentityProviderInUse");
        IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
        return identityProvider instanceof UserFlowIdentityProvider;
    }

    @Override
    public UserFlowLoginContext getUserFlowIdentityProviderLoginContext(HttpServletRequest servletRequest) throws ServiceNotFoundException, ModuleNotFoundException, IdentityProviderException {
        LOGGER.info("getUserFlowIdentityProviderLoginContext servletRequest={}", servletRequest);

        // Returns null when the configured provider does not use a user flow.
        IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
        if (identityProvider instanceof UserFlowIdentityProvider userFlowIdentityProvider) {
            // The provider builds the authentication URI from the current request URL; the steps
            // below then rewrite it, and the auth-state cookie is passed through unchanged.
            UserFlowLoginContext authenticationRequestContext = userFlowIdentityProvider.createAuthenticationRequestContext(servletRequest.getRequestURL().toString());
            URI authenticationRequestURI = authenticationRequestContext.redirectUri();

            // Set theme to client
            if(servletRequest != null){
                String themeName = servletRequest.getParameter("theme");
                if(themeName != null) {
                    try {
                        String redirectUri = UriQueryUtil.getQueryParams(authenticationRequestURI).get("redirect_uri");
                        URI updatedRedirectURI = new URIBuilder(redirectUri)
                                .setParameter("theme", themeName)
                                .build();
                        authenticationRequestURI = new URIBuilder(authenticationRequestURI)
                                .setParameter("redirect_uri", updatedRedirectURI.toString())
                                .build();
                    } catch (Exception ex) {
                        LOGGER.error("Failed to set the theme '{}'.", themeName, ex);
                    }
                }
            }

            // Pass the selected language to the identity provider as ui_locales
            if(servletRequest != null){
                String language = servletRequest.getParameter("language");
                String oidcLoginLang = servletRequest.getParameter("oidc_login_lang");
                // A non-empty language takes precedence over oidc_login_lang; only language is
                // also appended to the nested redirect URI.
                if (!StringUtil.isNullOrEmpty(language)) {
                    try {
                        String redirectUri = UriQueryUtil.getQueryParams(authenticationRequestURI).get("redirect_uri");
                        URI updatedRedirectURI = new URIBuilder(redirectUri)
                                .setParameter("language", language)
                                .build();
                        authenticationRequestURI = new URIBuilder(authenticationRequestURI)
                                .setParameter("redirect_uri", updatedRedirectURI.toString())
                                .setParameter("ui_locales", language)
                                .build();
                    } catch (Exception ex) {
                        LOGGER.error("Failed to set the language '{}'.", language, ex);
                    }
                } else if (!StringUtil.isNullOrEmpty(oidcLoginLang)) {
                    try {
                        // Only ui_locales is added here; redirect_uri is written back with its
                        // current value.
                        String redirectUri = UriQueryUtil.getQueryParams(authenticationRequestURI).get("redirect_uri");
                        authenticationRequestURI = new URIBuilder(authenticationRequestURI)
                                .setParameter("redirect_uri", redirectUri)
                                .setParameter("ui_locales", oidcLoginLang)
                                .build();
                    } catch (Exception ex) {
                        LOGGER.error("Failed to set the language '{}'.", oidcLoginLang, ex);
                    }
                }
            }

            // Pass redirectPostAuth
            if(servletRequest != null){
                // Carried inside the nested redirect URI so the post-login callback receives it
                // back.
                String redirectPostAuth = servletRequest.getParameter("redirectPostAuth");
                if (!StringUtil.isNullOrEmpty(redirectPostAuth)) {
                    try {
                        String redirectUri = UriQueryUtil.getQueryParams(authenticationRequestURI).get("redirect_uri");
                        URI updatedRedirectURI = new URIBuilder(redirectUri)
                                .setParameter("redirectPostAuth", redirectPostAuth)
                                .build();
                        authenticationRequestURI = new URIBuilder(authenticationRequestURI)
                                .setParameter("redirect_uri", updatedRedirectURI.toString())
                                .build();
                    } catch (Exception ex) {
                        LOGGER.error("Failed to set the redirectPostAuth '{}'.", redirectPostAuth, ex);
                    }
                }
            }

             return new UserFlowLoginContext(
                    authenticationRequestURI,
                    authenticationRequestContext.authStateCookie()
            );
        }
        return null;
    }

    @Override
    public Map<String, Object> getThemeConfig(HttpServletRequest servletRequest) throws ServiceNotFoundException, ModuleNotFoundException {
        LOGGER.info("getThemeConfig servletRequest={}", servletRequest);

        // A theme parameter on the request overrides the configured theme_name when a bundle with
        // that BPC-Bundle-Id exists.
        String themeNameFromQueryParam = null;
        if(servletRequest != null) {
            themeNameFromQueryParam = servletRequest.getParameter("theme");
        }

        String themeName = getCoreModule().getConfiguration().getSettingValue("theme_name").asString();
        Bundle themeBundle = null;
        Bundle feCoreBundle = null;
        // A configured-theme match stops the scan only when no query theme is requested; a
        // query-theme match always stops it. themeBundle stays null only if the scan ran to the
        // end, so the frontend-core fallback always sees every bundle.
        for (Bundle bundle : bundleContext.getBundles()) {
            if (BpcBundleUtil.isBpcBundle(bundle)) {
                String symbolicName = bundle.getSymbolicName();
                String bundleName = bundle.getHeaders().get("Bundle-Name");
                String bpcBundleId = bundle.getHeaders().get("BPC-Bundle-Id");
                // Known identifiers of the frontend core bundle
                if ("de.solnotor.bpc.bpc-fe-core".equals(symbolicName) ||
                        "de.solnotor.bpc-fe-core".equals(symbolicName) ||
                        "de.solnotor.bpc.fe.core".equals(symbolicName) ||
                        "Core (Frontend)".equals(symbolicName) ||
                        "Core (Frontend)".equals(bundleName)
                ) {
                    feCoreBundle = bundle;
                }
                if (themeName.equals(bpcBundleId)) {
                    themeBundle = bundle;
                    if(themeNameFromQueryParam == null) {
                        break;
                    }
                }
                if (themeNameFromQueryParam != null && themeNameFromQueryParam.equals(bpcBundleId)) {
                    themeBundle = bundle;
                    break;
                }
            }
        }
        // Falls back to the frontend core bundle's theme file when no theme bundle matched; if
        // neither exists an empty map is returned.
        Bundle currentThemeBundle = themeBundle != null ? themeBundle : feCoreBundle;

        Map<String, Object> themeConfigFileContent = null;
        if (currentThemeBundle != null) {
            // The file is looked up under the bundle's /resources folder, and a missing file also
            // leads to an empty map.
            URL themeConfigUrl = BpcBundleUtil.getFileInBundleAtSpecificFolder(currentThemeBundle, "/resources", "themeConfig.json");
            if (themeConfigUrl != null) {
                String filePath = themeConfigUrl.getFile();
                themeConfigFileContent = JsonDefaultsUtil.loadJsonFileAsMap(currentThemeBundle, filePath);

                // Prefix absolute icon paths with the configured client path, unless it is the root path.
                String clientPath = getCoreModule().getConfiguration().getSettingValue("clientPath").asString();
                if(
                        clientPath != null
                            && !clientPath.equals("/")
                ) {
                    String appLoaderIcon = (String) themeConfigFileContent.get("appLoaderIcon");
                    if(appLoaderIcon != null && appLoaderIcon.startsWith("/")) {
                        appLoaderIcon = clientPath + appLoaderIcon;
                        themeConfigFileContent.put("appLoaderIcon", appLoaderIcon);
                    }
                    String favIcon = (String) themeConfigFileContent.get("favIcon");
                    if(favIcon != null && favIcon.startsWith("/")) {
                        favIcon = clientPath + favIcon;
                        themeConfigFileContent.put("favIcon", favIcon);
                    }
                }

            }
        }

        return themeConfigFileContent == null ? new HashMap<>() : themeConfigFileContent;
    }

    /**
     * Receives the loaded "_core" module and publishes it to the enclosing service; the cast
     * assumes that module is a CoreModule.
     */
    private class CoreModuleLoadedEvent extends AbstractBackendModuleLoadedEventHandler {
        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...", this.getClass().getSimpleName());
            coreModule = (CoreModule) module;
        }
    }

    /**
     * Lists every BPC bundle whose BPC-Bundle-Type header contains "theme" as a substring, in
     * bundle-context order; the id and name come from manifest headers and may be null.
     */
    @Override
    public List<BpcTheme> getThemeBundles(){
        List<BpcTheme> themesList = new ArrayList<>();
        for (Bundle bundle : bundleContext.getBundles()) {
            if (BpcBundleUtil.isBpcBundle(bundle)) {
                String bundleType = bundle.getHeaders().get("BPC-Bundle-Type");
                String bundleId = bundle.getHeaders().get("BPC-Bundle-Id");
                String bundleName = bundle.getHeaders().get("Bundle-Name");
                if (bundleType != null && bundleType.contains("theme")) {
                    BpcTheme theme = new BpcThemeImpl(bundleId, bundleName);
                    themesList.add(theme);
                }
            }
        }
        return themesList;
    }
}
