package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the OSGi services registered under one class. The tracker is opened on construction and
 * the service is looked up on every {@link #getService()} call, so a service that comes or goes
 * later is seen.
 *
 * @param <T> the tracked service type
 */
public class BpcServicesTracker<T> implements AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger(BpcServicesTracker.class);

    private final Class<T> serviceClass;

    /**
     * Null without a bundle context (e.g. in unit tests); no service is found then.
     */
    private final ServiceTracker<T, T> serviceTracker;

    public BpcServicesTracker(BundleContext bundleContext, Class<T> serviceClass) {
        this.serviceClass = serviceClass;
        if (bundleContext == null) {
            LOGGER.warn("No BundleContext to track the service '{}'. Maybe a unit test?", serviceClass.getName());
            this.serviceTracker = null;
        } else {
            this.serviceTracker = new ServiceTracker<>(bundleContext, serviceClass, null);
            // The tracker is opened at once, so getService works right after construction. It
            // stays open until close, for example at the end of try-with-resources.
            this.serviceTracker.open();
        }
    }

    /**
     * @return the tracked service
     * @throws ServiceNotFoundException if no such service is registered (or the tracker is closed)
     */
    public T getService() throws ServiceNotFoundException {
        // With several matching services, ServiceTracker.getService returns the one with the
        // highest ranking.
        T service = serviceTracker == null ? null : serviceTracker.getService();
        if (service == null) {
            throw new ServiceNotFoundException(serviceClass.getName());
        }
        return service;
    }

    /**
     * Waits up to the given number of seconds for the service to be registered.
     *
     * @throws ServiceNotFoundException if no such service is registered within that time
     */
    public T getService(long timeoutInSeconds) throws ServiceNotFoundException {
        if (serviceTracker == null) {
            throw new ServiceNotFoundException(serviceClass.getName());
        }
        T service;
        try {
            // Seconds are converted to milliseconds, so 5 gives 5000.
            // ServiceTracker.waitForService waits without limit for 0 and throws
            // IllegalArgumentException for a negative value.
            service = serviceTracker.waitForService(TimeUnit.SECONDS.toMillis(timeoutInSeconds));
        } catch (InterruptedException ex) {
            // The interrupt flag is set again so callers can still see the interruption; the call
            // then fails as service not found.
            Thread.currentThread().interrupt();
            service = null;
        }
        if (service == null) {
            throw new ServiceNotFoundException(serviceClass.getName());
        }
        return service;
    }

    /**
     * Stops tracking; {@link #getService()} fails afterwards.
     */
    @Override
    public void close() {
        if (serviceTracker != null) {
            serviceTracker.close();
        }
    }

    /**
     * Closes every tracker the owner holds in its fields (including fields declared by its
     * superclasses).
     */
    public static void stopAll(Object owner) {
        if (owner == null) {
            return;
        }
        // The loop stops before Object, so private fields declared by superclasses are closed too.
        for (Class<?> clazz = owner.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                // Static trackers are skipped because they belong to the class, not to this owner.
                if (Modifier.isStatic(field.getModifiers()) || !BpcServicesTracker.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    // Needed to read private fields. A failure on one field is logged and the
                    // remaining trackers are still closed.
                    field.setAccessible(true);
                    BpcServicesTracker<?> tracker = (BpcServicesTracker<?>) field.get(owner);
                    if (tracker != null) {
                        tracker.close();
                    }
                } catch (Exception ex) {
                    LOGGER.error("Failed to stop the services tracker '{}' of {}.", field.getName(), owner.getClass().getName(), ex);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "BpcServicesTracker{" + serviceClass.getName() + '}';
    }
}
