package de.solnotor.bpc.core.license;

/**
 * A licence of the BPC server; modules outside the core only load while a valid licence is set.
 */
public interface License {

    /**
     * @return the name of the licence, e.g. the name of the file it was read from
     */
    String getName();

    /**
     * @return true if the licence allows the server to load licensed modules right now
     */
    boolean isValid();
}
