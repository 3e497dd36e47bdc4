/*
 * Starts and stops the core bundle. start creates each core service, registers it with the OSGi
 * framework under an interface and pushes a matching teardown step onto a stack, then loads the
 * three in-bundle modules and starts the REST endpoints last. stop pops and runs those steps, so
 * teardown happens in the reverse order of setup. If any step of start throws, start calls stop to
 * undo what was already done and rethrows. The configuration comes first because its server UUID
 * and the configuration itself are handed to services created later.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.ExtOpenSearchService;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.auth.IdentityProviderSettingsValidator;
import de.solnotor.bpc.core.auth.jaas.inubit.InubitBackingEngineFactory;
import de.solnotor.bpc.core.auth.jaas.jdbc.JDBCBackingEngineFactory;
import de.solnotor.bpc.core.backup.BackupManagerImpl;
import de.solnotor.bpc.core.db.DatabaseManagerImpl;
import de.solnotor.bpc.core.httpproxy.HttpProxyServiceImpl;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.license.LicenseServiceImpl;
import de.solnotor.bpc.core.opensearch.ExtOpenSearchServiceImpl;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.core.opensearch.OpenSearchServiceImpl;
import de.solnotor.bpc.core.opensearch.PasswordEncryptorService;
import de.solnotor.bpc.core.notification.NotificationEndpoint;
import de.solnotor.bpc.core.notification.NotificationManager;
import de.solnotor.bpc.core.notification.NotificationManagerImpl;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManagerImpl;
import de.solnotor.bpc.core.percolators.PercolatorsManagerImpl;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.replicator.ReplicationManagerImpl;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogService;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogServiceImpl;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogService;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogServiceImpl;
import de.solnotor.bpc.core.resource.LoggersEndpoint;
import de.solnotor.bpc.core.resource.OpenSearchEndpoint;
import de.solnotor.bpc.core.resource.RestEndpoints;
import de.solnotor.bpc.core.resource.ServerEndpoints;
import de.solnotor.bpc.core.service.ErrorResponseServiceImpl;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.core.service.QuartzSchedulerService;
import de.solnotor.bpc.core.session.ClientSessionManagerImpl;
import de.solnotor.bpc.core.storage.StorageServiceImpl;
import de.solnotor.bpc.core.storage.resource.StorageEndpoints;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;

/**
 * Starts the core bundle: creates its services, registers each under the interface its users
 * track, in the order they depend on each other, then loads the modules that live in this bundle.
 * {@link #stop(BundleContext)} undoes it in reverse.
 */
public class CoreBundleActivator implements BundleActivator {

    private static final Logger LOGGER = LogManager.getLogger(CoreBundleActivator.class);

    /**
     * Teardown steps, used as a LIFO stack: push and pop both work at the head, so the step pushed
     * last runs first. stop empties it, so a second stop finds nothing to run.
     */
    private final Deque<Runnable> undo = new ArrayDeque<>();

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        LOGGER.info("Core bundle start");
        try {
            // The configuration must be registered before the event manager, percolators manager
            // and plugin manager, since those read its server UUID or receive it directly.
            CoreBundleConfigurationImpl configuration = register(bundleContext, CoreBundleConfiguration.class, new CoreBundleConfigurationImpl(bundleContext));
            register(bundleContext, EventManager.class, new EventManagerImpl(bundleContext, configuration.getServerUUID()));
            OpenSearchServiceImpl openSearchService = register(bundleContext, OpenSearchService.class, new OpenSearchServiceImpl(bundleContext));
            // A failed migration is logged and start goes on. Only IndexMigrationException is
            // caught; any other exception from the migrator reaches the outer catch and aborts the
            // whole start.
            try {
                new BpcIndicesMigrator(openSearchService).migrateBpcConfigurationIndex();
            } catch (IndexMigrationException ex) {
                LOGGER.error("Failed to migrate the bpc-configuration index", ex);
            }
            register(bundleContext, PasswordEncryptorService.class, new PasswordEncryptorService(bundleContext));
            register(bundleContext, LicenseService.class, new LicenseServiceImpl(bundleContext));
            ModuleManagerImpl moduleManager = register(bundleContext, ModuleManager.class, new ModuleManagerImpl(bundleContext));
            // Module changes other servers broadcast through the OpenSearch plugin.
            EventRegistration moduleBroadcasts = new EventRegistration(bundleContext);
            moduleBroadcasts.forOpenSearchPluginEvents(new AbstractEventHandler() {
                @Override
                protected void processEvent(Event event) {
                    // The pattern match skips events whose "BroadcastMessage" property is missing
                    // or of another type, so only real broadcast messages reach the module
                    // manager.
                    if (event.getProperty("BroadcastMessage") instanceof BroadcastWebsocketMessage broadcastWebsocketMessage) {
                        moduleManager.handleOpenSearchBpcPluginBroadcastWebsocketMessage(broadcastWebsocketMessage);
                    }
                }
            });
            // Pushed after the module manager's own step, so these handlers are unregistered
            // before the module manager is.
            undo.push(moduleBroadcasts::unregisterAllEventHandler);
            IdentityProviderSettingsValidator identityProviderSettingsValidator = new IdentityProviderSettingsValidator(bundleContext);
            moduleManager.setSettingValidator(identityProviderSettingsValidator);
            // Removing the validator is undone before the module manager is unregistered, by the
            // stack order.
            undo.push(() -> moduleManager.removeSettingValidator(identityProviderSettingsValidator));
            register(bundleContext, CoreBundleService.class, new CoreBundleServiceImpl(bundleContext));
            register(bundleContext, ErrorResponseService.class, new ErrorResponseServiceImpl(bundleContext));
            register(bundleContext, ClientSessionManager.class, new ClientSessionManagerImpl(bundleContext));
            register(bundleContext, DatabaseManager.class, new DatabaseManagerImpl(bundleContext));
            // The backing engine factories of the bundle's JAAS realms "jdbc" and "inubit".
            for (BackingEngineFactory backingEngineFactory : new BackingEngineFactory[] { new JDBCBackingEngineFactory(), new InubitBackingEngineFactory() }) {
                // These factories are registered directly rather than through register, because
                // they are not BpcService objects; their undo step only unregisters and shuts
                // nothing down.
                ServiceRegistration<BackingEngineFactory> registration = bundleContext.registerService(BackingEngineFactory.class, backingEngineFactory, null);
                undo.push(registration::unregister);
            }
            register(bundleContext, QuartzSchedulerService.class, new QuartzSchedulerService(bundleContext));
            register(bundleContext, OpenSearchBpcPluginManager.class, new OpenSearchBpcPluginManagerImpl(bundleContext, configuration));
            register(bundleContext, PercolatorsManager.class, new PercolatorsManagerImpl(bundleContext, configuration.getServerUUID()));
            register(bundleContext, ReplicationJobsLogService.class, new ReplicationJobsLogServiceImpl(bundleContext));
            register(bundleContext, TailsyncLogService.class, new TailsyncLogServiceImpl(bundleContext));
            register(bundleContext, ReplicationManager.class, new ReplicationManagerImpl(bundleContext));
            register(bundleContext, BackupManager.class, new BackupManagerImpl(bundleContext));
            register(bundleContext, NotificationManager.class, new NotificationManagerImpl(bundleContext));
            register(bundleContext, HttpProxyService.class, new HttpProxyServiceImpl(bundleContext));
            register(bundleContext, StorageService.class, new StorageServiceImpl(bundleContext));
            register(bundleContext, ExtOpenSearchService.class, new ExtOpenSearchServiceImpl(bundleContext));

            // The modules of this bundle skip the licence gate of the module manager.
            for (Module module : new Module[] { new CoreModule(moduleManager), new BackendConnectionsModule(moduleManager), new ReplicationModule(moduleManager) }) {
                module.setModuleBundle(bundleContext.getBundle());
                // The module gets this bundle before it is loaded.
                moduleManager.loadModule(module);
                // The unload step is pushed only after loadModule returns. A module whose load
                // throws is not unloaded, but the modules loaded before it are.
                undo.push(() -> moduleManager.unloadModule(module));
            }

            RestEndpoints restEndpoints = new RestEndpoints();
            // The stop step is pushed before start is called, so endpoints that started before a
            // failure inside start are still stopped when the outer catch runs stop.
            undo.push(restEndpoints::stop);
            restEndpoints.start(bundleContext, List.of(
                    new LoggersEndpoint(bundleContext),
                    new NotificationEndpoint(bundleContext),
                    new StorageEndpoints(bundleContext),
                    new OpenSearchEndpoint(bundleContext),
                    new ServerEndpoints(bundleContext)));
        } catch (Exception ex) {
            LOGGER.error("Core bundle start failed", ex);
            // Runs every teardown step pushed so far, in reverse, and leaves the stack empty. The
            // exception is then rethrown so the framework sees that the start failed.
            stop(bundleContext);
            throw ex;
        }
    }

    /**
     * Returns the service as its concrete type S, not as T, so start can keep calling
     * implementation methods on it, such as getServerUUID or the module manager's broadcast
     * handling.
     */
    private <T, S extends BpcService> S register(BundleContext bundleContext, Class<T> type, S service) {
        // type.cast throws ClassCastException if the service does not implement the interface.
        // That exception aborts start through its catch. The registration has no service
        // properties.
        ServiceRegistration<T> registration = bundleContext.registerService(type, type.cast(service), null);
        undo.push(() -> {
            // The service is withdrawn from the registry first and shut down only afterwards, and
            // both happen within the same teardown step.
            BpcService.unregister(bundleContext, registration, type);
            service.shutdownService();
        });
        return service;
    }

    @Override
    public void stop(BundleContext bundleContext) {
        LOGGER.info("Core bundle stop");
        // Pops until the stack is empty, so each step runs at most once.
        while (!undo.isEmpty()) {
            try {
                // Each step runs inside its own try block. A RuntimeException from one step is
                // logged and the remaining steps still run. An Error is not caught: it ends stop
                // and leaves the remaining steps on the stack.
                undo.pop().run();
            } catch (RuntimeException ex) {
                LOGGER.error("Failed to stop a core service", ex);
            }
        }
    }
}
