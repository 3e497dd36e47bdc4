/*
 * Keeps the ConfigurationAdmin configuration for the PID "de.solnotor.bpc.core" in line with the
 * defaults shipped in bundle.properties, and serves its values through typed getters and setters.
 * The constructor looks up that configuration and merges in missing defaults and generated values.
 * It writes the result back, keeps a snapshot in currentProperties and then registers the inner
 * listener. On each CM_UPDATED event for that PID, the listener clears the inherited caches and
 * compares the new properties with the snapshot. For each flag that changed, it writes an audit
 * log entry and fires an event, or restarts the core bundle for OpenAPI, and only then replaces
 * the snapshot. The snapshot is the one piece of state shared by the constructor, the listener and
 * all four check methods.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.util.BoolUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;

/**
 * Core Bundle Configuration Implementation.
 *
 * <p>
 * Following configuration parameter are default set:
 * <li>{@value #CORE_CONFIGURATION_KARAF_UUID}: Default: <b>null</b>
 * <li>{@value #CORE_CONFIGURATION_MAINTENANCE_MODE_ENABLED}: Default <b>false</b>
 * <li>{@value #CORE_CONFIGURATION_MAINTENANCE_MODE_FILE_SYSTEM_LIMIT_IN_MB}: Default <b>10240</b> MegaByte = <b>10</b> GigaByte.
 * <li>{@value #CORE_CONFIGURATION_FORCE_LOCAL_IDENTITY_PROVIDER}: Default <b>false</b>
 * </p>
 *
 */
public class CoreBundleConfigurationImpl
        extends AbstractBundleBasedConfiguration
        implements CoreBundleConfiguration, BpcService {

    /**
     * The logger is named after the interface, not this class, so log output appears under
     * CoreBundleConfiguration.
     */
    private static final Logger LOGGER = LogManager.getLogger(CoreBundleConfiguration.class);

    /**
     * Generated once at startup when absent; the listener treats any later change of this value as
     * a server UUID change.
     */
    private static final String CORE_CONFIGURATION_KARAF_UUID = "de.solnotor.bpc.core.karaf.uuid";
    private static final String CORE_CONFIGURATION_CORE_NAME = "de.solnotor.bpc.core.name";
    /**
     * Unlike the other keys, this one is overwritten from bundle.properties on every start, so
     * edits in the stored configuration do not survive a restart.
     */
    private static final String CORE_CONFIGURATION_CORE_VERSION = "de.solnotor.bpc.core.version";
    public static final String CORE_CONFIGURATION_MAINTENANCE_MODE_ENABLED = "de.solnotor.bpc.core.maintenancemode";
    private static final String CORE_CONFIGURATION_MAINTENANCE_MODE_FILE_SYSTEM_LIMIT_IN_MB = "de.solnotor.bpc.core.maintenancemode.fileSystemLimitInMB";
    private static final String CORE_CONFIGURATION_MAINTENANCE_MODE_MESSAGE = "de.solnotor.bpc.core.maintenancemode.message";
    private static final String CORE_CONFIGURATION_FORCE_LOCAL_IDENTITY_PROVIDER = "de.solnotor.bpc.core.forceLocalIdentityProvider";
    private static final String CORE_CONFIGURATION_COOKIE_SECURE = "de.solnotor.bpc.core.cookieSecure";
    private static final String CORE_CONFIGURATION_COOKIE_NAME = "de.solnotor.bpc.core.cookieName";
    public static final String CORE_CONFIGURATION_COOKIE_NAME_DEFAULT_VALUE = "BPC_J_S";
    private static final String CORE_CONFIGURATION_IP_PINNING_CHECK = "de.solnotor.bpc.core.ipPinningCheck";
    private static final String CORE_CONFIGURATION_IP_PINNING_CHECK_HTTP_HEADER = "de.solnotor.bpc.core.ipPinningCheck.httpHeader";
    public static final String CORE_CONFIGURATION_IP_PINNING_CHECK_HTTP_HEADER_DEFAULT_VALUE = "X-Forwarded-For";
    private static final String CORE_CONFIGURATION_AVAILABLE_FOR_REPLICATION_ENABLED = "de.solnotor.bpc.core.availableForReplication";
    private static final String CORE_CONFIGURATION_OPENSEARCH_BACKUP_REPOSITORY_CLEANUP_CRON_PATTERN = "de.solnotor.bpc.core.opensearch.backupRepository.cleanupCronPattern";
    private static final String CORE_CONFIGURATION_OPENAPI_ENABLED = "de.solnotor.bpc.core.openapi.enabled";

    /**
     * The one configuration object for the PID; getConfiguration hands out this same instance.
     */
    private final Configuration configuration;
    /**
     * Defaults from bundle.properties; they are copied into the stored configuration only for keys
     * it does not already hold.
     */
    private final Properties defaultProperties;
    /**
     * Baseline that the listener's checks compare against; not final because the listener replaces
     * it after each processed update.
     */
    private Dictionary<String, Object> currentProperties;
    /**
     * Kept so that shutdownService can unregister the listener.
     */
    private final ServiceRegistration<ConfigurationListener> coreConfigurationListenerRegistration;
    private final BundleContext bundleContext;
    /**
     * The trackers are queried at the point of use, so a service missing at that moment surfaces
     * as ServiceNotFoundException from getService.
     */
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;

    /**
     * Steps run in this order: find the configuration, merge defaults, snapshot, and only then
     * register the listener that reads the snapshot.
     */
    public CoreBundleConfigurationImpl(BundleContext bundleContext)
            throws ServiceNotFoundException, IOException {
        this.bundleContext = bundleContext;
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);
        // A null location is passed, so the configuration for the PID "de.solnotor.bpc.core" is not
        // bound to a particular bundle location.
        this.configuration = this.configurationAdminTracker.getService().getConfiguration("de.solnotor.bpc.core", null);
        // Loaded through the inherited loadResourceProperties from the bundle's own resources.
        this.defaultProperties = loadResourceProperties("bundle.properties");
        // Merging happens before the snapshot, so currentProperties already holds the generated
        // UUID; otherwise the first update event would report the UUID as changed.
        keepKarafPropertiesFileUpToDate(this.configuration, this.defaultProperties);
        this.currentProperties = this.configuration.getProperties();

        // Registered last because its checks read currentProperties; an event arriving before the
        // snapshot existed would have no baseline.
        this.coreConfigurationListenerRegistration = bundleContext.registerService(ConfigurationListener.class,
            new CoreConfigurationListener(bundleContext), null);
    }

    /**
     * Looks up the module with id "_core" and casts it; any other module type under that id fails
     * with ClassCastException.
     */
    private CoreModule getCoreModule()
        throws ServiceNotFoundException, ModuleNotFoundException {
        return (CoreModule) this.moduleManagerTracker.getService().getModuleById("_core");
    }

    /**
     * Merges bundle defaults and generated values into the stored configuration without overriding
     * what is already there. The one exception is the core version, which is always taken from the
     * bundle. It then persists the result with a single update call.
     */
    private static void keepKarafPropertiesFileUpToDate(Configuration configuration, Properties bundleProperties)
        throws IOException {

        LOGGER.info("keepKarafPropertiesFileUpToDate configuration=..., propertiesFromBundle=...");
        Dictionary<String, Object> storedProps = configuration.getProperties();

        // On a first start there is no stored configuration, so the merge begins from an empty
        // table.
        if (storedProps == null) {
            storedProps = new Hashtable<>();
        } else {
            // Normalises the stored values to strings, for example Boolean.TRUE becomes "true" and
            // a Long 10240 becomes "10240". Replacing the value of an existing key adds no keys
            // during the enumeration.
            Enumeration<String> keys = storedProps.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                if (key != null) {
                    Object value = storedProps.get(key);
                    if (value != null && !(value instanceof String)) {
                        storedProps.put(key, String.valueOf(value));
                    }
                }
            }
        }

        // Fills only gaps: if the stored configuration has maintenancemode=true and the bundle
        // says false, the stored true stays.
        for (String key : bundleProperties.stringPropertyNames()) {
            String value = bundleProperties.getProperty(key);
            LOGGER.info("Read Property: {} = {}", key, value);
            if (storedProps.get(key) == null) {
                storedProps.put(key, value);
            }
        }

        // always overwrite the core version with the value from the bundle
        storedProps.put(CORE_CONFIGURATION_CORE_VERSION, bundleProperties.getProperty(CORE_CONFIGURATION_CORE_VERSION));

        // A UUID is created only when none is stored, so it stays the same across restarts until
        // someone edits it.
        if (storedProps.get(CORE_CONFIGURATION_KARAF_UUID) == null) {
            storedProps.put(CORE_CONFIGURATION_KARAF_UUID, UUID.randomUUID().toString());
        }

        // Default metrics user name, written only when the key is missing.
        if (storedProps.get("de.solnotor.bpc.metrics.basic_auth.username") == null) {
            storedProps.put("de.solnotor.bpc.metrics.basic_auth.username", "metricsuser");
        }

        // On the first start the metrics password is a random value; later starts keep whatever is
        // stored.
        if (storedProps.get("de.solnotor.bpc.metrics.basic_auth.password") == null) {
            storedProps.put("de.solnotor.bpc.metrics.basic_auth.password", UUIDGenerator.randomUUID());
        }

        // Persists the merged table in one call; ConfigurationAdmin then reports the change to
        // registered ConfigurationListeners as CM_UPDATED.
        configuration.update(storedProps);

        // only the keys are logged, the values contain credentials
        LOGGER.info("Properties: {}", Collections.list(storedProps.keys()));
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    /**
     * Stops the trackers held by this object, then unregisters the listener registered in the
     * constructor.
     */
    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
        BpcService.unregister(this.bundleContext, this.coreConfigurationListenerRegistration, ConfigurationListener.class);
    }

    /**
     * Returns the current configuration.
     */
    @Override
    public Configuration getConfiguration() {
        return this.configuration;
    }

    /**
     * Returns the default values for the bundle/karaf configuration file.
     */
    @Override
    public Properties getDefaultProperties() {
        return this.defaultProperties;
    }

    /**
     * Returns the server UUID.
     *
     * @return server UUID
     */
    @Override
    public String getServerUUID() {
        return getSystemPropertyValueAsString(CORE_CONFIGURATION_KARAF_UUID, null);
    }

    /**
     * Returns the Name of this bpc core installation (e.g. Dev or Test)
     *
     * @return name of this bpc installation
     */
    @Override
    public String getBpcName() {
        return getSystemPropertyValueAsString(CORE_CONFIGURATION_CORE_NAME, "BPC");
    }

    /**
     * Returns the Version of this bpc core installation.
     *
     * @return core version
     */
    @Override
    public String getCoreVersion() {
        return getSystemPropertyValueAsString(CORE_CONFIGURATION_CORE_VERSION, null);
    }

    /**
     * Read through the "unprocessed" variant of the inherited accessor, as is the maintenance
     * message; most other getters use the plain variant.
     */
    @Override
    public boolean isMaintenanceModeEnabled() {
        return getUnprocessedSystemPropertyValueAsBoolean(CORE_CONFIGURATION_MAINTENANCE_MODE_ENABLED, false);
    }

    @Override
    public void setMaintenanceModeEnabled(boolean enabled) throws IOException {
        setSystemPropertyValue(CORE_CONFIGURATION_MAINTENANCE_MODE_ENABLED, enabled);
    }

    /**
     * The message is written before the flag, so a reader that sees the new flag already finds its
     * message. A null message leaves the stored message unchanged.
     */
    @Override
    public void setMaintenanceModeEnabled(boolean enabled, String message) throws IOException {
        if (message != null) {
            setSystemPropertyValue(CORE_CONFIGURATION_MAINTENANCE_MODE_MESSAGE, message);
        }
        setSystemPropertyValue(CORE_CONFIGURATION_MAINTENANCE_MODE_ENABLED, enabled);
    }

    @Override
    public String getMaintenanceModeMessage() {
        return getUnprocessedSystemPropertyValueAsString(CORE_CONFIGURATION_MAINTENANCE_MODE_MESSAGE, null);
    }

    @Override
    public long getMaintenanceModeFileSystemLimitInMB() {
        // Falls back to 10240 when the key is missing.
        return getSystemPropertyValueAsLong(CORE_CONFIGURATION_MAINTENANCE_MODE_FILE_SYSTEM_LIMIT_IN_MB, 10240L);
    }

    @Override
    public boolean isForceLocalIdentityProviderEnabled() {
        return getUnprocessedSystemPropertyValueAsBoolean(CORE_CONFIGURATION_FORCE_LOCAL_IDENTITY_PROVIDER, false);
    }

    @Override
    public void setForceLocalIdentityProviderEnabled(boolean enabled) throws IOException {
        setSystemPropertyValue(CORE_CONFIGURATION_FORCE_LOCAL_IDENTITY_PROVIDER, enabled);
    }

    @Override
    public int getSystemCheckerIntervalInSeconds() {
        // Falls back to 30 seconds when the key is missing.
        return getSystemPropertyValueAsInt("de.solnotor.bpc.core.systemchecker.interval", 30);
    }

    @Override
    public boolean isSecureCookieFlagSet() {
        return getSystemPropertyValueAsBoolean(CORE_CONFIGURATION_COOKIE_SECURE, Boolean.FALSE);
    }

    @Override
    public String getCookieName() {
        return getSystemPropertyValueAsString(CORE_CONFIGURATION_COOKIE_NAME, CORE_CONFIGURATION_COOKIE_NAME_DEFAULT_VALUE);
    }

    @Override
    public boolean isIpPinningCheckEnabled() {
        // Unlike the cookie flag, IP pinning and replication availability default to enabled when
        // the key is missing.
        return getSystemPropertyValueAsBoolean(CORE_CONFIGURATION_IP_PINNING_CHECK, Boolean.TRUE);
    }

    @Override
    public String getIpPinningCheckHttpHeaderName() {
        return getSystemPropertyValueAsString(CORE_CONFIGURATION_IP_PINNING_CHECK_HTTP_HEADER, CORE_CONFIGURATION_IP_PINNING_CHECK_HTTP_HEADER_DEFAULT_VALUE);
    }

    @Override
    public boolean isAvailableForReplicationEnabled() {
        return getSystemPropertyValueAsBoolean(CORE_CONFIGURATION_AVAILABLE_FOR_REPLICATION_ENABLED, Boolean.TRUE);
    }

    @Override
    public String getOpenSearchBackupRepositoryCleanupCronPattern() {
        // This cron pattern is the default used when no pattern is stored.
        return getSystemPropertyValueAsString(CORE_CONFIGURATION_OPENSEARCH_BACKUP_REPOSITORY_CLEANUP_CRON_PATTERN, "0 30 9 L * ?");
    }

    /**
     * Map.of rejects null values. If any of these getters returns null, for example getServerUUID
     * or getCoreVersion when nothing is stored, this throws NullPointerException. The map's
     * iteration order is unspecified.
     */
    @Override
    public Map<String, String> getKeyValueMap() {
        return Map.of(
                CORE_CONFIGURATION_KARAF_UUID, this.getServerUUID(),
                CORE_CONFIGURATION_CORE_NAME, this.getBpcName(),
                CORE_CONFIGURATION_CORE_VERSION, this.getCoreVersion(),
                CORE_CONFIGURATION_COOKIE_NAME, this.getCookieName(),
                CORE_CONFIGURATION_AVAILABLE_FOR_REPLICATION_ENABLED, Boolean.toString(this.isAvailableForReplicationEnabled()),
                CORE_CONFIGURATION_FORCE_LOCAL_IDENTITY_PROVIDER, Boolean.toString(this.isForceLocalIdentityProviderEnabled()));
    }

    /**
     * Listener for ConfigAdmin.
     *
     * Checks for updates of the BPC core ConfigAdmin cfg file.
     */
    public class CoreConfigurationListener implements ConfigurationListener {

        /**
         * Used to get and release the ConfigurationAdmin that the event refers to.
         */
        private final BundleContext bundleContext;

        public CoreConfigurationListener(BundleContext bundleContext) {
            this.bundleContext = bundleContext;
        }

        /**
         * Converts a raw property value through BoolUtil with Boolean.FALSE as the fallback, so
         * the check methods can compare old and new values.
         */
        private boolean isEnabled(Object booleanObject) {
            return BoolUtil.getBoolean(booleanObject, Boolean.FALSE);
        }

        /**
         * Only CM_UPDATED for the core PID is handled; deletions and other PIDs are logged and
         * ignored.
         */
        @Override
        public void configurationEvent(ConfigurationEvent configurationEvent) {
            LOGGER.info("configurationEvent: {}", configurationEvent);
            try {
                if (configurationEvent.getType() == ConfigurationEvent.CM_UPDATED) {
                    LOGGER.info("Configuration update event for PID: {}", configurationEvent.getPid());
                    if ("de.solnotor.bpc.core".equals(configurationEvent.getPid())) {
                        // The inherited caches are cleared before the checks run, so this happens
                        // before any of their events are fired.
                        CoreBundleConfigurationImpl.this.clearCaches();
                        processUpdatedBpcCoreConfigurationFile(configurationEvent);
                    }
                }
            } catch (IOException ex) {
                // The exception is logged and not rethrown; in that case currentProperties keeps
                // its old value.
                LOGGER.error("Could not get the updated core configuration.", ex);
            }
        }

        private void processUpdatedBpcCoreConfigurationFile(ConfigurationEvent configurationEvent)
                throws IOException {
            LOGGER.debug("processUpdatedBpcCoreConfigurationFile configurationEvent={}", configurationEvent);

            // The ConfigurationAdmin is taken from the event's reference, and the finally block
            // releases it with ungetService on every path.
            ServiceReference<ConfigurationAdmin> configurationAdminReference = configurationEvent.getReference();
            ConfigurationAdmin configurationAdmin = this.bundleContext.getService(configurationAdminReference);
            try {
                Configuration configuration = configurationAdmin.getConfiguration(configurationEvent.getPid());

                if (configuration != null) {
                    Dictionary<String, Object> updatedProperties = configuration.getProperties();
                    // only the keys are logged, the values contain credentials
                    LOGGER.info("Updated core properties: {}",
                            updatedProperties == null ? null : Collections.list(updatedProperties.keys()));

                    // If the configuration has no properties, nothing is checked and the snapshot
                    // stays as it was.
                    if (updatedProperties != null) {
                        // The checks run in a fixed order, and an exception skips the remaining
                        // ones. The snapshot is still replaced afterwards, so a skipped change is
                        // not reported by a later event.
                        try {
                            EventManager eventManager = CoreBundleConfigurationImpl.this.eventManagerTracker.getService();
                            checkForUpdatedMaintenanceMode(eventManager, updatedProperties);
                            checkForUpdatedForceLocalIdentityProvider(eventManager, updatedProperties);
                            checkForUpdateServerUUID(eventManager, updatedProperties);
                            checkForUpdatedOpenapiConfig(eventManager, updatedProperties);
                        } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
                            LOGGER.error("Failed to process an configuration event due to missing service.", ex);
                        }

                        // Must come after the checks, because each of them compares against the
                        // old snapshot held here.
                        CoreBundleConfigurationImpl.this.currentProperties = updatedProperties;
                    }
                }
            } finally {
                this.bundleContext.ungetService(configurationAdminReference);
            }
        }

        /**
         * Acts only on a transition. Previous "true" and new "false" gives FALSE; absent and
         * "true" gives TRUE. Equal states, such as "true" and "true" or absent and "false", give
         * null, and nothing is logged or fired.
         */
        private void checkForUpdatedMaintenanceMode(EventManager eventManager, Dictionary<String, Object> updatedProperties)
            throws ModuleNotFoundException {
            Object previousMaintenanceMode = CoreBundleConfigurationImpl.this
                    .currentProperties.get(CORE_CONFIGURATION_MAINTENANCE_MODE_ENABLED);

            Object updatedMaintenanceMode = updatedProperties.get(CORE_CONFIGURATION_MAINTENANCE_MODE_ENABLED);

            Boolean enabled;
            if (isEnabled(previousMaintenanceMode) && !isEnabled(updatedMaintenanceMode)) {
                enabled = Boolean.FALSE;
            } else if (!isEnabled(previousMaintenanceMode) && isEnabled(updatedMaintenanceMode)) {
                enabled = Boolean.TRUE;
            } else {
                enabled = null;
            }

            if (enabled != null) {
                // log this configuration change to AuditLog
                SystemAuditLog
                    .info(
                        "MaintenanceMode",
                        "Maintenance mode configuration setting updated: [karaf]/etc/de.solnotor.bpc.core.cfg",
                        previousMaintenanceMode,
                        updatedMaintenanceMode
                    );

                // Fires the event with the new state under the key "enabled".
                eventManager.fireEvent("de/solnotor/bpc/core/maintenanceMode/configPropertyUpdated", "enabled", enabled);
            }
        }

        /**
         * Uses the same transition logic as the maintenance mode check, for the
         * force-local-identity-provider flag.
         */
        private void checkForUpdatedForceLocalIdentityProvider(EventManager eventManager, Dictionary<String, Object> updatedProperties) {
            Object previousForceLocalIdentityProvider = CoreBundleConfigurationImpl.this
                    .currentProperties.get(CORE_CONFIGURATION_FORCE_LOCAL_IDENTITY_PROVIDER);

            Object updatedForceLocalIdentityProvider = updatedProperties.get(CORE_CONFIGURATION_FORCE_LOCAL_IDENTITY_PROVIDER);

            Boolean enabled;
            if (isEnabled(previousForceLocalIdentityProvider) && !isEnabled(updatedForceLocalIdentityProvider)) {
                enabled = Boolean.FALSE;
            } else if (!isEnabled(previousForceLocalIdentityProvider) && isEnabled(updatedForceLocalIdentityProvider)) {
                enabled = Boolean.TRUE;
            } else {
                enabled = null;
            }

            if (enabled != null) {
                // log this configuration change to AuditLog
                SystemAuditLog
                    .info(
                        "ForceLocalIdentityProvider",
                        "Force local identity provider configuration setting updated: [karaf]/etc/de.solnotor.bpc.core.cfg",
                        previousForceLocalIdentityProvider,
                        updatedForceLocalIdentityProvider
                    );

                eventManager.fireEvent("de/solnotor/bpc/core/forceLocalIdentityProvider", "enabled", enabled);
            }
        }

        /**
         * Compares the raw values with Objects.equals rather than as booleans, so any change
         * counts, including adding or removing the key. For example, "a" to "b" fires, while "a"
         * to "a" does not.
         */
        private void checkForUpdateServerUUID(EventManager eventManager, Dictionary<String, Object> updatedProperties) {
            Object previousServerUUID = CoreBundleConfigurationImpl.this.currentProperties.get(CORE_CONFIGURATION_KARAF_UUID);
            Object updatedServerUUID = updatedProperties.get(CORE_CONFIGURATION_KARAF_UUID);
            if (!Objects.equals(previousServerUUID, updatedServerUUID)) {
                // keep the server UUID of the EventManager in sync
                if (eventManager instanceof EventManagerImpl) {
                    ((EventManagerImpl) eventManager).setServerUUID(String.valueOf(updatedServerUUID));
                }

                // log this configuration change to AuditLog
                SystemAuditLog
                    .info(
                        "ServerUUID",
                        "Server UUID updated: [karaf]/etc/de.solnotor.bpc.core.cfg",
                        previousServerUUID,
                        updatedServerUUID
                    );

                // The event carries both values under "old" and "new".
                eventManager.fireEvent("de/solnotor/bpc/core/serverUUID/configPropertyUpdated", MapUtil
                    .mapOf("old", previousServerUUID, "new", updatedServerUUID));
            }
        }

        /**
         * Uses the same transition logic for the OpenAPI flag, but instead of firing an event it
         * restarts the core bundle.
         */
        private void checkForUpdatedOpenapiConfig(EventManager eventManager, Dictionary<String, Object> updatedProperties) {
            Object previousOpenApiEnabled = CoreBundleConfigurationImpl.this
                    .currentProperties.get(CORE_CONFIGURATION_OPENAPI_ENABLED);

            Object updatedOpenApiEnabled = updatedProperties.get(CORE_CONFIGURATION_OPENAPI_ENABLED);

            Boolean enabled;
            if (isEnabled(previousOpenApiEnabled) && !isEnabled(updatedOpenApiEnabled)) {
                enabled = Boolean.FALSE;
            } else if (!isEnabled(previousOpenApiEnabled) && isEnabled(updatedOpenApiEnabled)) {
                enabled = Boolean.TRUE;
            } else {
                enabled = null;
            }

            if (enabled != null) {
                // log this configuration change to AuditLog
                SystemAuditLog
                    .info(
                        "OpenAPI Enabling",
                        "OpenAPI enabled configuration setting updated: [karaf]/etc/de.solnotor.bpc.core.cfg",
                        previousOpenApiEnabled,
                        updatedOpenApiEnabled
                    );

            // Despite the indentation, this block is inside the enabled != null branch, so the
            // restart happens only on a real transition. If the restart fails, the failure is
            // logged and the audit entry has already been written.
            try {
                CoreModule coreModule = CoreBundleConfigurationImpl.this.getCoreModule();
                coreModule.restartCoreBundle();
            } catch (ModuleNotFoundException | ServiceNotFoundException e) {
                LOGGER.error("Failed to load CoreModule - cannot restart Bundle to change OpenApi enabling/disabling.", e);
            }
            }
        }
    }
}
