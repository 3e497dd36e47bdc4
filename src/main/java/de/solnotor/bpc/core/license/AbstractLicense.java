package de.solnotor.bpc.core.license;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A licence made of a map of licence entries (keys, maps and lists).
 *
 * <p>
 * The licence is valid while its {@value #EXPIRATION_DATE_KEY} entry (an ISO date, e.g. 2030-12-31)
 * is today or later. A licence without that entry or with a date that cannot be read is not valid.
 * </p>
 */
public abstract class AbstractLicense implements License {

    private static final Logger LOGGER = LogManager.getLogger(AbstractLicense.class);

    public static final String EXPIRATION_DATE_KEY = "expirationDate";

    private final String name;
    private Map<String, Object> licenseMap = Collections.emptyMap();

    protected AbstractLicense(String name) {
        this.name = name;
    }

    protected void setLicenseMap(Map<String, Object> licenseMap) {
        // The map is copied, so later changes to the caller's map cannot change validity, equals
        // or hashCode. The copy is shallow, so nested maps and lists are still shared. A null map
        // becomes empty, which has no expiration date and so is not valid.
        this.licenseMap = licenseMap == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(licenseMap));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isValid() {
        Object expirationDate = licenseMap.get(EXPIRATION_DATE_KEY);
        // A missing entry or one of another type, such as a number or a parsed date, counts as no
        // date.
        if (!(expirationDate instanceof String)) {
            return false;
        }
        try {
            // valid through the whole expiration day
            return !LocalDate.now().isAfter(LocalDate.parse((String) expirationDate));
        } catch (DateTimeParseException ex) {
            LOGGER.warn("The license '{}' has an unreadable {}: {}", name, EXPIRATION_DATE_KEY, expirationDate);
            return false;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing classes keeps licences of different kinds apart even when their name and
        // entries match.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        AbstractLicense that = (AbstractLicense) other;
        // A file read again with unchanged content gives an equal licence. LicenseServiceImpl
        // relies on this to fire no changed event.
        return Objects.equals(name, that.name) && licenseMap.equals(that.licenseMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, licenseMap);
    }

    @Override
    public String toString() {
        // the licence entries are not logged
        return getClass().getSimpleName() + "{name=" + name + ", " + EXPIRATION_DATE_KEY + "=" + licenseMap.get(EXPIRATION_DATE_KEY) + "}";
    }
}
