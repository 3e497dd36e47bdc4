/*
 * Keeps the current licence in a volatile field that isLicenseSet reads without locking, while the
 * synchronized checkLicense replaces it, first on the constructing thread and then on one
 * scheduled thread. Each check reads a licence, replaces the held one only if they differ, and
 * fires the expired event only when the licence goes from valid to invalid between two checks.
 * Events go out through an EventManager looked up when fired, so a missing manager only logs a
 * warning.
 */
package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Reads the licence file (see {@link XmlFileLicense#isWellKnownLicenseFilename(String)}) from the
 * Karaf etc folder at start and checks it again every minute: a new or changed file fires a
 * licence changed event, a licence that stops being valid fires a licence expired event.
 */
public class LicenseServiceImpl implements LicenseService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(LicenseServiceImpl.class);

    public static final String LICENSE_CHANGED_TOPIC = "de/solnotor/bpc/core/licenseChanged";
    public static final String LICENSE_EXPIRED_TOPIC = "de/solnotor/bpc/core/licenseExpired";
    private static final long CHECK_INTERVAL_IN_SECONDS = 60;

    private final BundleContext bundleContext;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final ScheduledExecutorService checkExecutorService;
    /**
     * Starts as a NoLicense, so isLicenseSet is false until a valid file is read; volatile so
     * callers see the licence set by the check thread.
     */
    private volatile License license = new NoLicense();
    /**
     * Only used inside the synchronized checkLicense. Starting at false means a licence already
     * invalid at start fires no expired event.
     */
    private boolean validAtLastCheck = false;

    public LicenseServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        // The first check runs before the scheduler exists, so the licence is known when the
        // constructor returns; the tracker must already be set because checkLicense may fire an
        // event.
        checkLicense();
        this.checkExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-license-check"));
        // With a fixed delay each check starts 60 s after the previous one ends, so checks never
        // overlap.
        this.checkExecutorService.scheduleWithFixedDelay(this::checkLicense, CHECK_INTERVAL_IN_SECONDS, CHECK_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        // Stops further checks and interrupts one in progress before the trackers are released.
        checkExecutorService.shutdownNow();
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean isLicenseSet() {
        return license.isValid();
    }

    /**
     * Reads the licence file and fires the changed / expired events.
     */
    private synchronized void checkLicense() {
        try {
            License readLicense = readLicense();
            // Two NoLicense instances are equal through AbstractLicense.equals, so a file that
            // stays missing fires no changed event.
            if (!readLicense.equals(license)) {
                license = readLicense;
                LOGGER.info("License changed: {} (valid: {})", readLicense, readLicense.isValid());
                fireEvent(LICENSE_CHANGED_TOPIC, readLicense);
            }
            boolean valid = license.isValid();
            // E.g. a licence with expirationDate 2030-12-31 is valid on that day; the first check
            // on the next day fires the expired event once, and later checks see validAtLastCheck
            // false and stay silent.
            if (validAtLastCheck && !valid) {
                LOGGER.warn("License expired: {}", license);
                fireEvent(LICENSE_EXPIRED_TOPIC, license);
            }
            validAtLastCheck = valid;
        } catch (Exception ex) {
            LOGGER.error("Failed to check the license.", ex);
        }
    }

    /**
     * @return the licence of the first well-known licence file in the Karaf etc folder, or a
     *         {@link NoLicense} if there is none
     */
    private static License readLicense() {
        File etcFolder = new File(System.getProperty("karaf.etc", "./etc"));
        // listFiles gives null when the folder is missing or cannot be read, which leads to a
        // NoLicense.
        File[] licenseFiles = etcFolder.listFiles((dir, name) -> XmlFileLicense.isWellKnownLicenseFilename(name));
        if (licenseFiles != null) {
            // Sorting makes the same file win on every check whatever order the listing has.
            Arrays.sort(licenseFiles);
            for (File licenseFile : licenseFiles) {
                if (licenseFile.isFile()) {
                    try {
                        // A file that cannot be read falls through to the next candidate.
                        return new XmlFileLicense(licenseFile);
                    } catch (IOException ex) {
                        LOGGER.error("Failed to read the license file '{}'.", licenseFile, ex);
                    }
                }
            }
        }
        LOGGER.debug("No license file in '{}'.", etcFolder);
        return new NoLicense();
    }

    private void fireEvent(String topic, License license) {
        try {
            eventManagerTracker.getService().fireEvent(topic, "license", license);
        } catch (ServiceNotFoundException ex) {
            LOGGER.warn("Cannot fire the event '{}' without the event manager.", topic);
        }
    }
}
