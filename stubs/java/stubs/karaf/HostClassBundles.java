// Stand-in for Karaf's bundle class loading: the core runs from the host class path, so
// FrameworkUtil.getBundle(Class) answers with the core bundle for the core's classes and with the
// system bundle of the running framework for any other class that no bundle loaded (OSGi
// Connect's FrameworkUtilHelper hook).
package stubs.karaf;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleReference;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;

public class HostClassBundles implements FrameworkUtilHelper {

    /** Set by the launcher; kept here so that no logging runs while log4j itself asks. */
    static volatile Framework framework;
    static volatile Bundle core;

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        if (classFromBundle.getClassLoader() instanceof BundleReference) {
            return Optional.empty();
        }
        Bundle coreBundle = core;
        if (coreBundle != null && classFromBundle.getName().startsWith("de.solnotor.")) {
            return Optional.of(coreBundle);
        }
        Framework running = framework;
        return running == null || running.getBundleContext() == null ? Optional.empty() : Optional.of(running.getBundleContext().getBundle());
    }
}
