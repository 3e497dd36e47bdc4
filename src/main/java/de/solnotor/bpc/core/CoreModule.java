package de.solnotor.bpc.core;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler.ServerModeOfThisServerChangedEvent;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.IdentityProviderInstanceType;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.jaas.JaasProvider;
import de.solnotor.bpc.core.auth.keycloak.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;

/**
 * The module "_core" of the core bundle. Its settings (theme, client path, backup repository and
 * backup jobs) come with the defaults of "defaults/core/default_settings.json". It holds the
 * identity provider chosen by the identity provider instance of the "backendconnection" module and
 * knows whether this server is the master server.
 */
public class CoreModule implements Module {

    private static final Logger LOGGER = LogManager.getLogger(CoreModule.class);

    public static final String MODULE_ID = "_core";

    public static final String DEFAULT_SETTINGS_FILE = "defaults/core/default_settings.json";

    private final BundleContext bundleContext;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final EventRegistration eventRegistration;

    private ModuleConfiguration configuration;
    private Bundle moduleBundle;
    /**
     * Read without a lock. Replaced and cleared under the lock of this module.
     */
    private volatile IdentityProvider identityProvider;

    /**
     * Without the link to the OpenSearch plugin this server is the master server; the plugin
     * decides it once it is connected.
     */
    private volatile boolean masterServer = true;

    /**
     * @param moduleManager the manager loading the module (the constructor ModuleActivator expects
     *                      of module classes); the module looks it up as a service when needed
     */
    public CoreModule(ModuleManager moduleManager) {
        // The context is taken from the bundle of this class, since the module manager argument is
        // not used here.
        this.bundleContext = FrameworkUtil.getBundle(CoreModule.class).getBundleContext();
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.eventRegistration = new EventRegistration(bundleContext);
        // Handlers are registered in the constructor, so they already receive events while the
        // module is being loaded. destroy() unregisters them.
        this.eventRegistration.forBackendModuleLoadedAndAutoCreateModuleInstancesDoneEvents(BackendConnectionsModule.MODULE_ID, new BackendConnectionsLoadedEventHandler());
        this.eventRegistration.forModuleInstanceUpdatedEvents(BackendConnectionsModule.MODULE_ID, IdentityProviderInstanceType.NAME, new IdentityProviderChangedEventHandler());
        // A forced local identity provider is handled by the same refresh as changed identity
        // provider settings.
        this.eventRegistration.forForceLocalIdentityProviderEvents(new IdentityProviderChangedEventHandler());
        this.eventRegistration.forOpenSearchPluginEvents(new SetAsMasterServerEventHandler());
        this.eventRegistration.forOpenSearchPluginWebsocketDisconnectedEvents(new WebsocketDisconnectedEventHandler());
        this.eventRegistration.forOpenSearchPluginWebsocketConnectedEvents(new WebsocketConnectedEventHandler());
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "Core";
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The first configuration is set when the module is loaded; the server mode is announced then,
     * so the master-only work (backup jobs, backup repository cleanup) of a standalone server starts.
     */
    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        // True only while no configuration has been set. If null is set later, the next call
        // announces the server mode again.
        boolean loaded = this.configuration == null;
        this.configuration = moduleConfiguration;
        if (loaded) {
            fireServerModeChangedEvent();
        }
    }

    /**
     * @return the settings of {@value #DEFAULT_SETTINGS_FILE}
     */
    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(MODULE_ID)
                .addSettingsFromFile(bundleContext.getBundle(), DEFAULT_SETTINGS_FILE)
                .build();
    }

    @Override
    public Bundle getModuleBundle() {
        return moduleBundle;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        this.moduleBundle = moduleBundle;
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        // Handlers go first so that no event can build a new provider after the old one is
        // destroyed.
        eventRegistration.unregisterAllEventHandler();
        synchronized (this) {
            if (identityProvider != null) {
                identityProvider.destroy();
                identityProvider = null;
            }
        }
        BpcServicesTracker.stopAll(this);
    }

    public boolean isMasterServer() {
        return masterServer;
    }

    public boolean isMaintenanceModeEnabled() {
        try {
            return coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled();
        } catch (ServiceNotFoundException ex) {
            LOGGER.warn("Cannot read the maintenance mode due to the missing core bundle configuration.", ex);
            return false;
        }
    }

    /**
     * @return the identity provider in use, created on first use
     */
    public IdentityProvider getIdentityProvider() {
        // Not locked: callers arriving together may each build a provider. The later swap destroys
        // the earlier one.
        if (identityProvider == null) {
            refreshIdentityProvider();
        }
        return identityProvider;
    }

    /**
     * Replaces the identity provider by one built from the current identity provider settings.
     */
    public void refreshIdentityProvider() {
        LOGGER.info("refreshIdentityProvider");
        // Built without holding a lock: building looks up modules, and the module manager may call
        // this while it holds its own lock.
        IdentityProvider newIdentityProvider = createIdentityProvider();
        IdentityProvider previousIdentityProvider;
        // Only the swap is locked. The replaced provider is destroyed outside the lock, after new
        // calls already get the new one.
        synchronized (this) {
            previousIdentityProvider = identityProvider;
            identityProvider = newIdentityProvider;
        }
        if (previousIdentityProvider != null) {
            previousIdentityProvider.destroy();
        }
    }

    /**
     * Restarts the bundle of this module, in its own thread since the caller may run inside the
     * bundle that is stopped.
     */
    public void restartCoreBundle() {
        LOGGER.info("restartCoreBundle");
        final Bundle bundle = getModuleBundle();
        // Stopping the bundle unloads this module and destroys it, so this must not run in a
        // thread that the stop waits for.
        new Thread(() -> {
            try {
                bundle.stop();
                bundle.start();
            } catch (BundleException ex) {
                LOGGER.error("Failed to restart the core bundle.", ex);
            }
        }, "bpc-core-restart").start();
    }

    /**
     * @return the settings of the identity provider instance of the "backendconnection" module
     */
    public static IdentityProviderConfiguration getCurrentIdentityProviderConfiguration(BundleContext bundleContext)
            throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        // The tracker is closed as soon as the lookup is done. A backendconnection module that is
        // not an InstantiableModule throws a ClassCastException, which is not caught here.
        try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)) {
            InstantiableModule backendConnectionsModule = (InstantiableModule) moduleManagerTracker.getService().getModuleById(BackendConnectionsModule.MODULE_ID);
            return new IdentityProviderConfiguration(backendConnectionsModule.getModuleInstanceById(BackendConnectionsModule.IDENTITY_PROVIDER_INSTANCE_ID).getConfiguration());
        }
    }

    /**
     * Builds the provider named by the identity provider settings: "oidc" and "keycloak" get their
     * own providers, every other name ("karaf", "local", "inubit", "jdbc") a JAAS provider of the
     * realm of that name, "local" being the "karaf" realm. The "karaf" realm is used when the local
     * identity provider is forced, when there are no identity provider settings yet and when the
     * configured provider cannot be built.
     */
    private IdentityProvider createIdentityProvider() {
        IdentityProviderConfiguration idpConfiguration = null;
        try {
            idpConfiguration = getCurrentIdentityProviderConfiguration(bundleContext);
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException ex) {
            // Leaves idpConfiguration null, which selects "karaf" and the default session expiry
            // below.
            LOGGER.warn("No identity provider settings ({}), using the '{}' identity provider.", ex.getMessage(), JaasProvider.KARAF);
        }

        CoreBundleConfiguration coreBundleConfiguration = null;
        try {
            coreBundleConfiguration = coreBundleConfigurationTracker.getService();
        } catch (ServiceNotFoundException ex) {
            LOGGER.warn("Creating the identity provider without the core bundle configuration.", ex);
        }

        // Without the core bundle configuration the local provider is not forced.
        boolean forceLocalIdentityProvider = coreBundleConfiguration != null && coreBundleConfiguration.isForceLocalIdentityProviderEnabled();
        String identityProviderName = (idpConfiguration == null || forceLocalIdentityProvider) ? JaasProvider.KARAF : idpConfiguration.getIdentityProviderName();
        // The session expiry comes from the settings even when the local provider is forced.
        int sessionExpirationInMinutes = idpConfiguration == null
                ? IdentityProviderInstanceType.DEFAULT_VALUE_SETTING_IDENTITY_PROVIDER_SESSION_EXPIRATION_MINUTES
                : idpConfiguration.getSessionExpirationInMinutes();
        LOGGER.info("createIdentityProvider identityProviderName={}, forceLocalIdentityProvider={}", identityProviderName, forceLocalIdentityProvider);

        IdentityProvider result;
        try {
            // A null name makes the switch throw a NullPointerException, which the catch below
            // turns into the "karaf" provider.
            switch (identityProviderName) {
                case "oidc":
                    result = new OidcIdentityProvider(bundleContext, idpConfiguration, sessionExpirationInMinutes);
                    break;
                case KeycloakIdentityProvider.CONFIG_KEY:
                    result = new KeycloakIdentityProvider(bundleContext, idpConfiguration, sessionExpirationInMinutes);
                    break;
                case JaasProvider.INUBIT:
                case JaasProvider.JDBC:
                    result = new JaasProvider(bundleContext, identityProviderName, sessionExpirationInMinutes, coreBundleConfiguration);
                    break;
                // Covers "karaf", "local" and every unknown name.
                default:
                    result = new JaasProvider(bundleContext, JaasProvider.KARAF, sessionExpirationInMinutes, coreBundleConfiguration);
                    break;
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to create the identity provider '{}', using the '{}' identity provider.", identityProviderName, JaasProvider.KARAF, ex);
            // Outside the try: if this throws too, refreshIdentityProvider() keeps the previous
            // provider.
            result = new JaasProvider(bundleContext, JaasProvider.KARAF, sessionExpirationInMinutes, coreBundleConfiguration);
        }

        if (result instanceof IdentityProviderWithUnsupportedOperationsFallbackHandler) {
            ((IdentityProviderWithUnsupportedOperationsFallbackHandler) result).setUnsupportedIdentityProviderOperationsFallbackHandler(
                    new UnsupportedIdentityProviderOperationsFallbackHandler(idpConfiguration == null ? null : idpConfiguration.getIdentityProviderMappings()));
        }
        return result;
    }

    private void setMasterServer(boolean masterServer) {
        // Only a real change fires an event, so repeated messages with the same mode are ignored.
        if (this.masterServer != masterServer) {
            LOGGER.info("This server is now the {} server.", masterServer ? "master" : "slave");
            this.masterServer = masterServer;
            fireServerModeChangedEvent();
        }
    }

    private void fireServerModeChangedEvent() {
        try {
            // The mode is read from the field at the time of firing. A failure is only logged and
            // the event is not sent again.
            eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/serverModeChanged", new ServerModeOfThisServerChangedEvent(masterServer));
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Failed to fire the server mode changed event.", ex);
        }
    }

    /**
     * The identity provider instance exists once the "backendconnection" module is loaded.
     */
    private class BackendConnectionsLoadedEventHandler extends AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler {
        @Override
        public void processLoadedModule(Module module) {
            // Before this module is loaded the settings lookup fails and "karaf" is used, so the
            // provider is built again once the settings exist.
            refreshIdentityProvider();
        }
    }

    private class IdentityProviderChangedEventHandler extends AbstractEventHandler {
        @Override
        protected void processEvent(Event event) {
            refreshIdentityProvider();
        }
    }

    private class SetAsMasterServerEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            // Lets through only events carrying this message, which makes the cast in
            // processEvent() valid.
            return event.getProperty("SetAsMasterServer") instanceof SetAsMasterServerWebsocketMessage;
        }

        @Override
        protected void processEvent(Event event) {
            setMasterServer(((SetAsMasterServerWebsocketMessage) event.getProperty("SetAsMasterServer")).isMasterServer());
        }
    }

    private class WebsocketDisconnectedEventHandler extends AbstractEventHandler {
        @Override
        protected void processEvent(Event event) {
            // A disconnected server falls back to master, so its master-only work runs again.
            setMasterServer(true);
        }
    }

    /**
     * Tells the plugin which server this connection belongs to, so that it lists this server and
     * relays messages addressed to its UUID.
     */
    private class WebsocketConnectedEventHandler extends AbstractEventHandler {
        @Override
        protected void processEvent(Event event) {
            try {
                String serverUUID = coreBundleConfigurationTracker.getService().getServerUUID();
                eventManagerTracker.getService().fireEvent("de/solnotor/os-bpc-plugin-send-state-info-message", "msg", new ServerStateInfoDTO(serverUUID));
            } catch (ServiceNotFoundException ex) {
                // The plugin does not learn this server's UUID until the next connect.
                LOGGER.warn("Cannot tell the OpenSearch plugin the server UUID.", ex);
            }
        }
    }
}
