/*
 * Owns the lifecycle of the REST layer. start reads the port and starts each endpoint through an
 * onStartup method found by reflection. It then builds a CXF server on a new bus with JSON,
 * authorization and user session providers, and opens the session websocket on the same bus and
 * port. stop tears this down in the opposite order, calls onShutdown on each started endpoint and
 * closes the providers. Both methods are synchronized, so start and stop of one instance never
 * overlap.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.core.session.ClientSessionWebsocket;
import de.solnotor.bpc.jaxrs.BpcAuthorizationFilter;
import de.solnotor.bpc.jaxrs.UserSessionContextProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

/**
 * Publishes the endpoint objects with Apache CXF (JAX-RS) on its Jetty transport at
 * {@code http://127.0.0.1:<port>/cxf/bpc/}, the port being the framework property
 * {@value #HTTP_PORT_PROPERTY} (8181 by default). Each endpoint's {@code onStartup()} is called
 * before publishing and its {@code onShutdown()} at {@link #stop()}. The websocket of the browser
 * sessions ({@link ClientSessionWebsocket}) is served beside them.
 */
public class RestEndpoints {

    private static final Logger LOGGER = LogManager.getLogger(RestEndpoints.class);

    public static final String HTTP_PORT_PROPERTY = "org.osgi.service.http.port";
    public static final int DEFAULT_HTTP_PORT = 8181;
    public static final String HOST = "127.0.0.1";
    public static final String CONTEXT_PATH = "/cxf/bpc";

    /**
     * Holds only the endpoints whose onStartup returned normally, in start order; stop walks this
     * list backwards.
     */
    private final List<Object> startedEndpoints = new ArrayList<>();
    private BpcAuthorizationFilter authorizationFilter;
    private UserSessionContextProvider userSessionContextProvider;
    private Bus bus;
    private Server server;
    private ClientSessionWebsocket websocket;

    /**
     * Calls {@code onStartup()} of each endpoint, then publishes them all.
     */
    public synchronized void start(BundleContext bundleContext, List<Object> endpoints) throws Exception {
        String portProperty = bundleContext.getProperty(HTTP_PORT_PROPERTY);
        // An unset or blank property gives 8181, and " 9090 " is trimmed to port 9090; a
        // non-numeric value throws before any endpoint is started.
        int port = portProperty == null || portProperty.isBlank() ? DEFAULT_HTTP_PORT : Integer.parseInt(portProperty.trim());
        String address = "http://" + HOST + ":" + port + CONTEXT_PATH;
        LOGGER.info("start address={}, endpoints={}", address, endpoints.size());

        for (Object endpoint : endpoints) {
            // Needs a public no-argument onStartup; a missing method or a failing call aborts
            // start, while the endpoints started before it stay listed for stop.
            endpoint.getClass().getMethod("onStartup").invoke(endpoint);
            startedEndpoints.add(endpoint);
        }

        authorizationFilter = new BpcAuthorizationFilter(bundleContext);
        userSessionContextProvider = new UserSessionContextProvider(bundleContext);
        // A bus of its own, which stop shuts down after the server.
        bus = BusFactory.newInstance().createBus();

        JAXRSServerFactoryBean serverFactory = new JAXRSServerFactoryBean();
        serverFactory.setBus(bus);
        serverFactory.setAddress(address);
        serverFactory.setServiceBeans(new ArrayList<>(endpoints));
        serverFactory.setProviders(List.of(new JacksonJsonProvider(), authorizationFilter, userSessionContextProvider));
        server = serverFactory.create();
        websocket = new ClientSessionWebsocket(bundleContext);
        // The websocket shares the bus and the port of the REST server.
        websocket.start(bus, port);
        LOGGER.info("Published {} endpoints at {}/", endpoints.size(), address);
    }

    /**
     * Unpublishes the endpoints, then calls their {@code onShutdown()} in reverse order.
     */
    public synchronized void stop() {
        LOGGER.info("stop");
        // Each part is null-checked, so stop also works after a partial or failed start and when
        // called twice.
        if (websocket != null) {
            try {
                websocket.stop();
            } catch (Exception ex) {
                LOGGER.error("Failed to stop the websocket.", ex);
            }
            websocket = null;
        }
        if (server != null) {
            server.stop();
            server.destroy();
            server = null;
        }
        if (bus != null) {
            bus.shutdown(true);
            bus = null;
        }
        // Runs after the server and bus are stopped, in reverse start order; a failure is logged
        // and the remaining endpoints are still shut down.
        for (int i = startedEndpoints.size() - 1; i >= 0; i--) {
            Object endpoint = startedEndpoints.get(i);
            try {
                endpoint.getClass().getMethod("onShutdown").invoke(endpoint);
            } catch (Exception ex) {
                LOGGER.error("onShutdown of {} failed.", endpoint.getClass().getName(), ex);
            }
        }
        // Cleared so that a second stop calls no onShutdown again.
        startedEndpoints.clear();
        if (authorizationFilter != null) {
            authorizationFilter.close();
            authorizationFilter = null;
        }
        if (userSessionContextProvider != null) {
            userSessionContextProvider.close();
            userSessionContextProvider = null;
        }
    }
}
