package de.solnotor.bpc.core.license;

/**
 * Stands for a missing licence; it is never valid.
 */
public class NoLicense extends AbstractLicense {

    public NoLicense() {
        super("NoLicense");
    }

    /**
     * Never valid whatever its entries are. It equals only another NoLicense.
     */
    @Override
    public boolean isValid() {
        return false;
    }
}
