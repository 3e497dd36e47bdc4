// Stand-in for Karaf's JAAS realm configuration (org.apache.karaf.jaas.config, which publishes the
// realms as the JVM's javax.security.auth.login.Configuration): the "karaf" realm, made of Karaf's
// own PropertiesLoginModule reading etc/users.properties, and the realms the core bundle declares,
// "jdbc" and "inubit", made of its own login modules; each with Karaf's option naming the module.
package stubs.karaf;

import de.solnotor.bpc.core.auth.jaas.inubit.InubitLoginModule;
import de.solnotor.bpc.core.auth.jaas.jdbc.JDBCLoginModule;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.karaf.jaas.boot.ProxyLoginModule;
import org.apache.karaf.jaas.modules.properties.PropertiesLoginModule;
import org.osgi.framework.BundleContext;

/**
 * The realms are fixed when this is built, whereas Karaf's configuration adds and drops realms as
 * JaasRealm services come and go.
 */
final class KarafJaasRealm extends Configuration {

    static final String REALM = "karaf";
    static final String USERS_FILE = "users.properties";

    private final Map<String, AppConfigurationEntry[]> realms = new HashMap<>();

    private KarafJaasRealm(Path usersFile, BundleContext context) {
        realms.put(REALM, entry(PropertiesLoginModule.class, context, Map.of("users", usersFile.toAbsolutePath().toString())));
        realms.put("jdbc", entry(JDBCLoginModule.class, context, Map.of()));
        realms.put("inubit", entry(InubitLoginModule.class, context, Map.of()));
    }

    private static AppConfigurationEntry[] entry(Class<?> loginModule, BundleContext context, Map<String, Object> moduleOptions) {
        Map<String, Object> options = new HashMap<>(moduleOptions);
        // Karaf's ProxyLoginModule passes these on; the core finds the realm's backing engine
        // factory by the package of the module named here.
        options.put(ProxyLoginModule.PROPERTY_MODULE, loginModule.getName());
        options.put(BundleContext.class.getName(), context);
        return new AppConfigurationEntry[] {
            new AppConfigurationEntry(loginModule.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
        };
    }

    /** Makes the realms the JVM's JAAS configuration, the karaf realm's users from etcDir/users.properties. */
    static void install(Path etcDir, BundleContext context) {
        Configuration.setConfiguration(new KarafJaasRealm(etcDir.resolve(USERS_FILE), context));
    }

    /** Drops the realms again. */
    static void uninstall() {
        Configuration.setConfiguration(null);
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        AppConfigurationEntry[] entries = realms.get(name);
        return entries == null ? null : entries.clone();
    }
}
