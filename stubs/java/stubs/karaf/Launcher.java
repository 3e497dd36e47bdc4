// Stand-in for Apache Karaf: starts the OpenSearch node, an embedded Apache Felix framework with the real Felix EventAdmin and ConfigAdmin bundles, loads etc/*.cfg into ConfigAdmin, sets up the JAAS "karaf" realm (etc/users.properties) and Karaf's log service, and starts the core bundle's activator.
package stubs.karaf;

import java.io.IOException;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.properties.PropertiesBackingEngineFactory;
import org.apache.karaf.log.core.LogService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

import stubs.opensearch.OpenSearchNode;

/**
 * Starts and stops the whole program; main() uses it, and tests call start(...)/stop() in-process.
 * A system property named like a key of an etc/*.cfg file overrides that file value (so
 * -Dde.solnotor.bpc.core.opensearch.port=... moves the node and the core together), and
 * -Dorg.osgi.service.http.port=... becomes the framework property of the same name.
 */
public final class Launcher {

    private static final Logger LOGGER = LogManager.getLogger(Launcher.class);

    private static final String CORE_ACTIVATOR = "de.solnotor.bpc.core.CoreBundleActivator";
    private static final String CORE_PID = "de.solnotor.bpc.core";
    private static final String OPENSEARCH_PORT = "de.solnotor.bpc.core.opensearch.port";
    private static final String HTTP_PORT = "org.osgi.service.http.port";
    /** One class of each bundle jar to install, in start order. */
    private static final String[] BUNDLE_CLASSES = {
        "org.apache.felix.eventadmin.impl.Activator",
        "org.apache.felix.cm.impl.Activator",
    };

    private static OpenSearchNode node;
    private static Framework framework;
    private static BundleActivator activator;

    private Launcher() {
    }

    /** Stops and starts the core bundle's activator again, as Karaf's bundle:restart does. */
    public static synchronized void restartCore() throws Exception {
        BundleContext context = framework.getBundleContext();
        activator.stop(context);
        activator.start(context);
    }

    public static void main(String[] args) throws Exception {
        Runtime.getRuntime().addShutdownHook(new Thread(Launcher::stop, "launcher-shutdown"));
        start(Paths.get("etc"), Paths.get("data"));
        framework.waitForStop(0);
    }

    /** Starts OpenSearch, Felix with its bundles and configurations, and the core activator; returns the framework's context. */
    public static synchronized BundleContext start(Path etcDir, Path dataDir) throws Exception {
        try {
            return startAll(etcDir, dataDir);
        } catch (Exception e) {
            // Whatever did start is stopped again, so a failed start leaves no threads behind.
            stop();
            throw e;
        }
    }

    private static BundleContext startAll(Path etcDir, Path dataDir) throws Exception {
        Map<String, Hashtable<String, Object>> configurations = readConfigurations(etcDir);
        Map<String, Object> core = configurations.getOrDefault(CORE_PID, new Hashtable<>());
        int openSearchPort = Integer.parseInt(String.valueOf(core.getOrDefault(OPENSEARCH_PORT, "9200")).trim());
        node = OpenSearchNode.start(dataDir.resolve("opensearch"), openSearchPort, stubs.opensearch.BpcPluginStandIn.class);

        Map<String, String> properties = new HashMap<>();
        properties.put(Constants.FRAMEWORK_STORAGE, dataDir.resolve("felix-cache").toAbsolutePath().toString());
        // The host class path and the bundles share these types.
        properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
                "org.osgi.service.event;version=1.4.1,org.osgi.service.cm;version=1.6.1");
        if (System.getProperty(HTTP_PORT) != null) {
            properties.put(HTTP_PORT, System.getProperty(HTTP_PORT));
        }
        framework = new FrameworkFactory().newFramework(properties);
        HostClassBundles.framework = framework;
        framework.start();
        BundleContext context = framework.getBundleContext();
        for (String bundleClass : BUNDLE_CLASSES) {
            URL classUrl = Launcher.class.getClassLoader().getResource(bundleClass.replace('.', '/') + ".class");
            String jar = ((JarURLConnection) classUrl.openConnection()).getJarFileURL().toString();
            context.installBundle(jar).start();
        }

        ServiceTracker<ConfigurationAdmin, ConfigurationAdmin> tracker =
                new ServiceTracker<>(context, ConfigurationAdmin.class, null);
        tracker.open();
        ConfigurationAdmin configurationAdmin = tracker.waitForService(30_000);
        for (Map.Entry<String, Hashtable<String, Object>> entry : configurations.entrySet()) {
            // The file values win; values the program wrote back (the server UUID, ...) are kept in
            // the framework's storage across starts, as Karaf keeps them.
            Configuration configuration = configurationAdmin.getConfiguration(entry.getKey(), null);
            Dictionary<String, Object> stored = configuration.getProperties();
            Hashtable<String, Object> merged = new Hashtable<>();
            for (Enumeration<String> keys = stored == null ? null : stored.keys(); keys != null && keys.hasMoreElements(); ) {
                String key = keys.nextElement();
                merged.put(key, stored.get(key));
            }
            merged.putAll(entry.getValue());
            configuration.update(merged);
        }
        tracker.close();

        // Karaf's services the core looks up: the log service, and the backing engine factory of
        // the "karaf" realm (users.properties) for identity management.
        context.registerService(LogService.class, new Log4jLogService(), null);
        context.registerService(BackingEngineFactory.class, new PropertiesBackingEngineFactory(), null);
        KarafJaasRealm.install(etcDir, context);

        BundleActivator coreActivator =
                (BundleActivator) Class.forName(CORE_ACTIVATOR).getDeclaredConstructor().newInstance();
        coreActivator.start(context);
        activator = coreActivator;
        LOGGER.info("Started");
        return context;
    }

    /** Stops the core activator, the framework and the OpenSearch node, in that order. */
    public static synchronized void stop() {
        try {
            if (activator != null) {
                activator.stop(framework.getBundleContext());
            }
        } catch (Exception e) {
            LOGGER.error("Stopping the core activator failed", e);
        }
        activator = null;
        try {
            if (framework != null) {
                framework.stop();
                framework.waitForStop(30_000);
            }
        } catch (Exception e) {
            LOGGER.error("Stopping the framework failed", e);
        }
        framework = null;
        KarafJaasRealm.uninstall();
        try {
            if (node != null) {
                node.close();
            }
        } catch (IOException e) {
            LOGGER.error("Closing the OpenSearch node failed", e);
        }
        node = null;
    }

    /** Reads every etc/*.cfg file (name minus .cfg is the PID), with system property overrides. */
    private static Map<String, Hashtable<String, Object>> readConfigurations(Path etcDir) throws IOException {
        Map<String, Hashtable<String, Object>> configurations = new TreeMap<>();
        if (!Files.isDirectory(etcDir)) {
            return configurations;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(etcDir, "*.cfg")) {
            for (Path file : files) {
                Properties properties = new Properties();
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
                Hashtable<String, Object> dictionary = new Hashtable<>();
                for (String key : properties.stringPropertyNames()) {
                    dictionary.put(key, System.getProperty(key, properties.getProperty(key)));
                }
                String name = file.getFileName().toString();
                configurations.put(name.substring(0, name.length() - ".cfg".length()), dictionary);
            }
        }
        return configurations;
    }
}
