/*
 * Serves proxied HTTP requests for backend connections inside an OSGi bundle. Each doX method logs
 * the call and then asks getHttpProxyCallForBackendConnectionInstance for a call object. That
 * method finds the backend connection module through the tracked ModuleManager and wraps the named
 * instance in a fresh HttpProxyCallConfigFromBackendConnection. It adds the server UUID from the
 * tracked CoreBundleConfiguration and forwards to a new HttpProxyCall. No per-request state
 * survives a call; the two service trackers are the only shared state, and shutdownService hands
 * them to BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class HttpProxyServiceImpl implements HttpProxyService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(HttpProxyServiceImpl.class);

    private final BundleContext bundleContext;

    /**
     * Created once per service object and shared by every request; each request calls getService
     * on them instead of this class holding the services directly.
     */
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public HttpProxyServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        // Stopping the trackers is left to BpcServicesTracker.stopAll, keyed on this object.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public ModuleConfiguration getConfig(String backendConnectionInstanceId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        // The cast assumes the module registered as "backendconnection" is a
        // BackendConnectionsModule; any other type fails here with a ClassCastException.
        BackendConnectionsModule backendConnectionModule = (BackendConnectionsModule) moduleManagerTracker.getService().getModuleById("backendconnection");
        ModuleInstance backendConnectionInstance = backendConnectionModule.getModuleInstanceById(backendConnectionInstanceId);
        // Returns the instance's configuration object, the same source
        // HttpProxyCallConfigFromBackendConnection reads its settings from.
        return backendConnectionInstance.getConfiguration();
    }

    /**
     * Builds a new config and call for every request. The header map belongs to the config object,
     * so building one per request keeps requests from sharing headers. Settings edited on the
     * backend connection also apply from the next request on.
     */
    private HttpProxyCall getHttpProxyCallForBackendConnectionInstance(String backendConnectionInstanceId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        BackendConnectionsModule backendConnectionModule = (BackendConnectionsModule) moduleManagerTracker.getService().getModuleById("backendconnection");
        ModuleInstance backendConnectionInstance = backendConnectionModule.getModuleInstanceById(backendConnectionInstanceId);
        HttpProxyCallConfig config = new HttpProxyCallConfigFromBackendConnection(backendConnectionInstance);
        // Every call built here carries the server UUID as an extra header in its config; what
        // HttpProxyCall does with it is up to that class.
        config.addAdditionalHttpHeader("X-BPC-Server-UUID", coreBundleConfigurationTracker.getService().getServerUUID());
        return new HttpProxyCall(config);
    }

    @Override
    public Response doGet(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        // Only the id, path, URL and uriInfo are passed to the logger; headers and session appear
        // as fixed "..." text, so their contents stay out of the log.
        LOGGER.info("doGet backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId).doGet(targetPath, targetUrl, uriInfo, headers, userSession);
    }

    @Override
    public Response doPost(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        // Logged like doGet, with the body also left out; the byte array is passed on to
        // HttpProxyCall as received.
        LOGGER.info("doPost backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId).doPost(targetPath, targetUrl, uriInfo, headers, userSession, body);
    }

    @Override
    public Response doPut(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doPut backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId).doPut(targetPath, targetUrl, uriInfo, headers, userSession, body);
    }

    @Override
    public Response doDelete(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doDelete backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId).doDelete(targetPath, targetUrl, uriInfo, headers, userSession);
    }

    @Override
    public Response doOptions(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doOptions backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId).doOptions(targetPath, targetUrl, uriInfo, headers, userSession);
    }

    @Override
    public Response doPatch(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doPatch backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);
        // doPatch, like doPost and doPut, forwards a request body; doGet, doDelete and doOptions
        // take none.
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId).doPatch(targetPath, targetUrl, uriInfo, headers, userSession, body);
    }

}
