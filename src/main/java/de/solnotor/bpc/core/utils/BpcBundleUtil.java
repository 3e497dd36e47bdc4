package de.solnotor.bpc.core.utils;

import java.net.URL;
import java.util.Enumeration;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * Static helpers for OSGi bundles; the private constructor keeps the class from being
 * instantiated.
 */
public final class BpcBundleUtil {

    private static final Logger LOGGER = LogManager.getLogger(BpcBundleUtil.class);

    /**
     * OSGi symbolic name: tokens of letters, digits, '_' and '-', separated by dots.
     */
    private static final Pattern VALID_SYMBOLIC_NAME = Pattern.compile("[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*");

    private BpcBundleUtil() {
    }

    /**
     * A BPC bundle carries a "BPC-Bundle-Id" or "BPC-Bundle-Type" header or has a symbolic name
     * starting with "de.solnotor".
     */
    public static boolean isBpcBundle(Bundle bundle) {
        String symbolicName = bundle.getSymbolicName();
        // Any one of the three criteria is enough, so a bundle without a symbolic name can still
        // qualify through a header.
        return bundle.getHeaders().get("BPC-Bundle-Id") != null
                || bundle.getHeaders().get("BPC-Bundle-Type") != null
                || (symbolicName != null && symbolicName.startsWith("de.solnotor"));
    }

    /**
     * Logs a warning if the bundle's symbolic name does not follow the OSGi syntax.
     *
     * @return true if the symbolic name is bad
     */
    public static boolean checkIfBundleWithBadSymbolicName(Bundle bundle) {
        String symbolicName = bundle.getSymbolicName();
        // The whole name must match. "de.solnotor.core" passes; "de..core", ".core", "core." and
        // "" fail. A missing name also counts as bad.
        if (symbolicName == null || !VALID_SYMBOLIC_NAME.matcher(symbolicName).matches()) {
            LOGGER.warn("The bundle {} has the bad symbolic name '{}'. A symbolic name consists of letters, digits, '_' and '-', separated by dots.",
                    bundle.getBundleId(), symbolicName);
            return true;
        }
        return false;
    }

    /**
     * @return the URL of the file directly in the folder of the bundle (or its fragments), or
     *         null if there is none
     */
    public static URL getFileInBundleAtSpecificFolder(Bundle bundle, String folder, String fileName) {
        // Recursion is off, so only the folder itself is searched. findEntries gives null when
        // nothing matches; with several matches the first is taken.
        Enumeration<URL> entries = bundle.findEntries(folder, fileName, false);
        return entries != null && entries.hasMoreElements() ? entries.nextElement() : null;
    }
}
