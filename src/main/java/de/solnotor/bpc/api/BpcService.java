package de.solnotor.bpc.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * A service of the BPC core that is registered in the OSGi registry and shut down when the core
 * bundle stops.
 */
public interface BpcService {

    BundleContext getBundleContext();

    /**
     * Releases everything the service holds (trackers, event handlers, threads).
     */
    void shutdownService();

    /**
     * Unregisters the given service registration. A registration that is null or already
     * unregistered is only logged.
     */
    static void unregister(BundleContext bundleContext, ServiceRegistration<?> serviceRegistration, Class<?> serviceClass) {
        Logger logger = LogManager.getLogger(BpcService.class);
        if (serviceRegistration == null) {
            logger.info("No registration of the service '{}' to unregister.", serviceClass.getName());
            return;
        }
        try {
            // OSGi throws IllegalStateException if the registration is already unregistered. That
            // case is only logged, so calling this twice during shutdown does no harm.
            serviceRegistration.unregister();
            logger.info("Unregistered the service '{}'.", serviceClass.getName());
        } catch (IllegalStateException ex) {
            logger.info("The service '{}' is already unregistered.", serviceClass.getName());
        }
    }
}
