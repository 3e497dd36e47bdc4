package de.solnotor.bpc.core.license;

/**
 * Holds the licence of the server.
 */
public interface LicenseService {

    /**
     * @return true only if a licence was read and is valid
     */
    boolean isLicenseSet();
}
