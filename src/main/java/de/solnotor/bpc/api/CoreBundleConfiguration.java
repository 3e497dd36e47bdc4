package de.solnotor.bpc.api;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.osgi.service.cm.Configuration;

/**
 * The configuration of the core bundle (ConfigAdmin PID "de.solnotor.bpc.core").
 */
public interface CoreBundleConfiguration {

    Configuration getConfiguration();

    /**
     * @return the defaults of the configuration, from the bundle
     */
    Properties getDefaultProperties();

    String getServerUUID();

    String getBpcName();

    String getCoreVersion();

    boolean isMaintenanceModeEnabled();

    /**
     * Throws IOException when the changed configuration cannot be stored.
     */
    void setMaintenanceModeEnabled(boolean enabled) throws IOException;

    void setMaintenanceModeEnabled(boolean enabled, String message) throws IOException;

    String getMaintenanceModeMessage();

    long getMaintenanceModeFileSystemLimitInMB();

    boolean isForceLocalIdentityProviderEnabled();

    void setForceLocalIdentityProviderEnabled(boolean enabled) throws IOException;

    int getSystemCheckerIntervalInSeconds();

    boolean isSecureCookieFlagSet();

    String getCookieName();

    boolean isIpPinningCheckEnabled();

    String getIpPinningCheckHttpHeaderName();

    boolean isAvailableForReplicationEnabled();

    /**
     * The cron pattern that schedules the cleanup of the OpenSearch backup repository.
     */
    String getOpenSearchBackupRepositoryCleanupCronPattern();

    /**
     * @return the configuration value of the key as int, or the default value
     */
    int getSystemPropertyValueAsInt(String key, int defaultValue);

    /**
     * @return the configuration values the frontend may know, by key
     */
    Map<String, String> getKeyValueMap();
}
