/*
 * Declares one method per HTTP verb that forwards a request through a backend connection instance
 * chosen by its id, plus a lookup of that instance's configuration. Each verb method takes the
 * instance id, the target path and URL, the incoming request's URI info and headers and the user
 * session, and returns a JAX-RS Response.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Proxies HTTP calls through a backend connection instance.
 */
public interface HttpProxyService {

    /**
     * The configuration of the backend connection instance.
     */
    ModuleConfiguration getConfig(String backendConnectionInstanceId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * GET, DELETE and OPTIONS take no body parameter; the signatures otherwise match those of the
     * body-carrying verbs.
     */
    Response doGet(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * POST, PUT and PATCH take the request body as raw bytes in the last parameter.
     */
    Response doPost(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doPut(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * Has no body parameter, like GET.
     */
    Response doDelete(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * Has no body parameter; the same exceptions as every other verb are declared.
     */
    Response doOptions(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * Takes its body as raw bytes in the last parameter, like POST and PUT.
     */
    Response doPatch(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;
}
