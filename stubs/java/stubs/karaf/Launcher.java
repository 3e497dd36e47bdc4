// Stand-in for Apache Karaf: starts the OpenSearch node (unless one already answers at the configured address), an embedded Apache Felix framework with the real Felix EventAdmin and ConfigAdmin bundles, loads etc/*.cfg into ConfigAdmin and hands later edits of them on, sets up the JAAS "karaf" realm (etc/users.properties) and Karaf's log service, and installs and starts the core bundle.
package stubs.karaf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.properties.PropertiesBackingEngineFactory;
import org.apache.karaf.log.core.LogService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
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
 * -Dorg.osgi.service.http.port=... becomes the framework property of the same name. As in Karaf,
 * -Dkaraf.etc=... and -Dkaraf.data=... name the etc and data folders.
 */
public final class Launcher {

    private static final Logger LOGGER = LogManager.getLogger(Launcher.class);

    private static final String CORE_ACTIVATOR = "de.solnotor.bpc.core.CoreBundleActivator";
    private static final String CORE_PID = "de.solnotor.bpc.core";
    private static final String CORE_LOCATION = "core:" + CORE_PID;
    private static final String OPENSEARCH_HOST = "de.solnotor.bpc.core.opensearch.host";
    private static final String OPENSEARCH_SCHEME = "de.solnotor.bpc.core.opensearch.scheme";
    private static final String OPENSEARCH_PORT = "de.solnotor.bpc.core.opensearch.port";
    private static final String HTTP_PORT = "org.osgi.service.http.port";
    /** One class of each bundle jar to install, in start order. */
    private static final String[] BUNDLE_CLASSES = {
        "org.apache.felix.eventadmin.impl.Activator",
        "org.apache.felix.cm.impl.Activator",
    };

    private static OpenSearchNode node;
    private static Framework framework;
    private static Bundle core;
    private static ServiceTracker<ConfigurationAdmin, ConfigurationAdmin> configurationAdminTracker;
    private static WatchService etcWatcher;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Runtime.getRuntime().addShutdownHook(new Thread(Launcher::stop, "launcher-shutdown"));
        try {
            start(Paths.get(System.getProperty("karaf.etc", "etc")), Paths.get(System.getProperty("karaf.data", "data")));
        } catch (Exception e) {
            LOGGER.error("Start failed", e);
            System.exit(1);
        }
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
        Map<String, Object> coreConfiguration = configurations.getOrDefault(CORE_PID, new Hashtable<>());
        int openSearchPort = Integer.parseInt(String.valueOf(coreConfiguration.getOrDefault(OPENSEARCH_PORT, "9200")).trim());
        String openSearchUrl = coreConfiguration.getOrDefault(OPENSEARCH_SCHEME, "http").toString().trim() + "://"
                + coreConfiguration.getOrDefault(OPENSEARCH_HOST, "127.0.0.1").toString().trim() + ":" + openSearchPort + "/";
        if (answers(openSearchUrl)) {
            LOGGER.info("Using the OpenSearch that answers at {}", openSearchUrl);
        } else {
            node = OpenSearchNode.start(dataDir.resolve("opensearch"), openSearchPort, stubs.opensearch.BpcPluginStandIn.class);
        }
        System.setProperty("karaf.etc", etcDir.toAbsolutePath().toString());

        Map<String, String> properties = new HashMap<>();
        properties.put(Constants.FRAMEWORK_STORAGE, dataDir.resolve("felix-cache").toAbsolutePath().toString());
        // The host class path and the bundles share these types.
        properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
                "org.osgi.service.event;version=1.4.1,org.osgi.service.cm;version=1.6.1");
        // The core bundle's classes come from the host class path, through the framework's class loader.
        properties.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
        properties.put(Constants.FRAMEWORK_BOOTDELEGATION, "de.solnotor.*");
        if (System.getProperty(HTTP_PORT) != null) {
            properties.put(HTTP_PORT, System.getProperty(HTTP_PORT));
        }
        framework = new FrameworkFactory().newFramework(properties);
        HostClassBundles.framework = framework;
        framework.init();
        BundleContext context = framework.getBundleContext();
        // The core is installed anew at each start, after the services it needs.
        Bundle installed = context.getBundle(CORE_LOCATION);
        if (installed != null) {
            installed.uninstall();
        }
        framework.start();
        for (String bundleClass : BUNDLE_CLASSES) {
            URL classUrl = Launcher.class.getClassLoader().getResource(bundleClass.replace('.', '/') + ".class");
            String jar = ((JarURLConnection) classUrl.openConnection()).getJarFileURL().toString();
            context.installBundle(jar).start();
        }

        configurationAdminTracker = new ServiceTracker<>(context, ConfigurationAdmin.class, null);
        configurationAdminTracker.open();
        ConfigurationAdmin configurationAdmin = configurationAdminTracker.waitForService(30_000);
        for (Map.Entry<String, Hashtable<String, Object>> entry : configurations.entrySet()) {
            update(configurationAdmin, entry.getKey(), entry.getValue());
        }
        watchEtc(etcDir, configurationAdmin);

        // Karaf's services the core looks up: the log service, and the backing engine factory of
        // the "karaf" realm (users.properties) for identity management.
        context.registerService(LogService.class, new Log4jLogService(), null);
        context.registerService(BackingEngineFactory.class, new PropertiesBackingEngineFactory(), null);
        KarafJaasRealm.install(etcDir, context);

        core = context.installBundle(CORE_LOCATION, coreBundleContent());
        HostClassBundles.core = core;
        // Transient, so a later start of the framework does not start the core before its services.
        core.start(Bundle.START_TRANSIENT);
        LOGGER.info("Started");
        return context;
    }

    /** Whether an HTTP server (an OpenSearch node) answers at the URL. */
    private static boolean answers(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2_000);
            connection.setReadTimeout(10_000);
            return connection.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The core bundle: its manifest (symbolic name, the version of bundle.properties, the activator)
     * and the resources of the core's class path folder; the classes come from the host class path.
     */
    private static InputStream coreBundleContent() throws Exception {
        Path classes = Paths.get(Class.forName(CORE_ACTIVATOR).getProtectionDomain().getCodeSource().getLocation().toURI());
        Properties bundleProperties = new Properties();
        try (Reader reader = Files.newBufferedReader(classes.resolve("bundle.properties"))) {
            bundleProperties.load(reader);
        }
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, CORE_PID);
        attributes.putValue(Constants.BUNDLE_VERSION, bundleProperties.getProperty("de.solnotor.bpc.core.version"));
        attributes.putValue(Constants.BUNDLE_ACTIVATOR, CORE_ACTIVATOR);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest); Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(f -> Files.isRegularFile(f) && !f.toString().endsWith(".class"))::iterator) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, jar);
                jar.closeEntry();
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * Sets a PID's configuration: the file values win; values the program wrote back (the server
     * UUID, ...) are kept in the framework's storage across starts, as Karaf keeps them.
     */
    private static void update(ConfigurationAdmin configurationAdmin, String pid, Hashtable<String, Object> values) throws IOException {
        Configuration configuration = configurationAdmin.getConfiguration(pid, null);
        Dictionary<String, Object> stored = configuration.getProperties();
        Hashtable<String, Object> merged = new Hashtable<>();
        for (Enumeration<String> keys = stored == null ? null : stored.keys(); keys != null && keys.hasMoreElements(); ) {
            String key = keys.nextElement();
            merged.put(key, stored.get(key));
        }
        merged.putAll(values);
        configuration.update(merged);
    }

    /** Hands each later edit of an etc/*.cfg file on to ConfigAdmin, as Karaf's file install does. */
    private static void watchEtc(Path etcDir, ConfigurationAdmin configurationAdmin) throws IOException {
        if (!Files.isDirectory(etcDir)) {
            return;
        }
        WatchService watcher = etcDir.getFileSystem().newWatchService();
        // Only creations and edits are handed on, so deleting a cfg file keeps its configuration
        // here, unlike Karaf's file install, which deletes it.
        etcDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
        etcWatcher = watcher;
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    WatchKey key = watcher.take();
                    for (WatchEvent<?> event : key.pollEvents()) {
                        Path file = etcDir.resolve(String.valueOf(event.context()));
                        String name = file.getFileName().toString();
                        if (name.endsWith(".cfg") && Files.isRegularFile(file)) {
                            try {
                                update(configurationAdmin, name.substring(0, name.length() - ".cfg".length()), readConfiguration(file));
                            } catch (IOException | IllegalStateException e) {
                                LOGGER.error("Updating the configuration of {} failed", file, e);
                            }
                        }
                    }
                    key.reset();
                }
            } catch (InterruptedException | ClosedWatchServiceException e) {
                // stopped
            }
        }, "etc-watcher");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops the etc watcher, the core bundle, the framework and the OpenSearch node, in that order. */
    public static synchronized void stop() {
        try {
            if (etcWatcher != null) {
                etcWatcher.close();
            }
        } catch (IOException e) {
            LOGGER.error("Closing the etc watcher failed", e);
        }
        etcWatcher = null;
        try {
            if (core != null) {
                core.stop();
            }
        } catch (Exception e) {
            LOGGER.error("Stopping the core bundle failed", e);
        }
        core = null;
        HostClassBundles.core = null;
        if (configurationAdminTracker != null) {
            configurationAdminTracker.close();
        }
        configurationAdminTracker = null;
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
                String name = file.getFileName().toString();
                // The whole file name minus .cfg is taken as a plain PID, so "pid-name.cfg" never
                // makes a factory configuration here, unlike Karaf's file install.
                configurations.put(name.substring(0, name.length() - ".cfg".length()), readConfiguration(file));
            }
        }
        return configurations;
    }

    private static Hashtable<String, Object> readConfiguration(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            // Values are taken literally; Karaf's file install replaces ${...} references in them
            // with property values.
            properties.load(reader);
        }
        Hashtable<String, Object> dictionary = new Hashtable<>();
        for (String key : properties.stringPropertyNames()) {
            dictionary.put(key, System.getProperty(key, properties.getProperty(key)));
        }
        return dictionary;
    }
}
