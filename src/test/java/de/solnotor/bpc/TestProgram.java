package de.solnotor.bpc;

import de.solnotor.bpc.api.BpcServicesTracker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.osgi.framework.BundleContext;

import stubs.karaf.Launcher;

/**
 * The whole program as the start command runs it (OpenSearch node, Karaf stand-in, core bundle),
 * started once per test JVM on its own OpenSearch port and data folder.
 */
public final class TestProgram {

    /**
     * The ports come from test.opensearch.port and test.http.port, so test JVMs running side by
     * side can each use their own.
     */
    public static final int OPENSEARCH_PORT = Integer.getInteger("test.opensearch.port", 9250);
    public static final int HTTP_PORT = Integer.getInteger("test.http.port", 8250);

    private static BundleContext context;

    private TestProgram() {
    }

    /**
     * Synchronized with the null check, only the first call starts the program; later calls from
     * any thread get the same context.
     */
    public static synchronized BundleContext start() throws Exception {
        if (context == null) {
            Path data = Paths.get("target", "test-data");
            if (Files.exists(data)) {
                try (Stream<Path> paths = Files.walk(data)) {
                    // Reverse order deletes the files before the folders that hold them, since
                    // Files.delete fails on a non-empty folder.
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
                        Files.delete(path);
                    }
                }
            }
            // A copy of etc, since the program writes to it (users.properties on a password change).
            Path etc = Files.createDirectories(data.resolve("etc"));
            try (Stream<Path> files = Files.list(Paths.get("etc"))) {
                for (Path file : files.toArray(Path[]::new)) {
                    Files.copy(file, etc.resolve(file.getFileName()));
                }
            }
            // The ports are set before Launcher.start so the program picks them up at start.
            System.setProperty("de.solnotor.bpc.core.opensearch.port", String.valueOf(OPENSEARCH_PORT));
            System.setProperty("org.osgi.service.http.port", String.valueOf(HTTP_PORT));
            context = Launcher.start(etc, data);
            // Nothing else stops the launcher, so the hook stops it at JVM exit.
            Runtime.getRuntime().addShutdownHook(new Thread(Launcher::stop));
        }
        return context;
    }

    /** The registered service of the given type, as the program's own classes track it. */
    public static <T> T service(Class<T> type) throws Exception {
        // Only the tracker is closed; the service it found is returned for use.
        try (BpcServicesTracker<T> tracker = new BpcServicesTracker<>(start(), type)) {
            return tracker.getService();
        }
    }
}
