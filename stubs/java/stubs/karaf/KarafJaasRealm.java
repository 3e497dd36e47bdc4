// Stand-in for Karaf's JAAS realm configuration (org.apache.karaf.jaas.config, which publishes the
// realms as the JVM's javax.security.auth.login.Configuration): the "karaf" realm, made of Karaf's
// own PropertiesLoginModule reading etc/users.properties, with Karaf's option naming the module.
package stubs.karaf;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.karaf.jaas.boot.ProxyLoginModule;
import org.apache.karaf.jaas.modules.properties.PropertiesLoginModule;
import org.osgi.framework.BundleContext;

final class KarafJaasRealm extends Configuration {

    static final String REALM = "karaf";
    static final String USERS_FILE = "users.properties";

    private final AppConfigurationEntry[] entries;

    private KarafJaasRealm(Path usersFile, BundleContext context) {
        Map<String, Object> options = new HashMap<>();
        options.put("users", usersFile.toAbsolutePath().toString());
        // Karaf's ProxyLoginModule passes these on; the core finds the realm's backing engine
        // factory by the package of the module named here.
        options.put(ProxyLoginModule.PROPERTY_MODULE, PropertiesLoginModule.class.getName());
        options.put(BundleContext.class.getName(), context);
        entries = new AppConfigurationEntry[] {
            new AppConfigurationEntry(PropertiesLoginModule.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
        };
    }

    /** Makes the realm the JVM's JAAS configuration, users from etcDir/users.properties. */
    static void install(Path etcDir, BundleContext context) {
        Configuration.setConfiguration(new KarafJaasRealm(etcDir.resolve(USERS_FILE), context));
    }

    /** Drops the realm again. */
    static void uninstall() {
        Configuration.setConfiguration(null);
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return REALM.equals(name) ? entries.clone() : null;
    }
}
