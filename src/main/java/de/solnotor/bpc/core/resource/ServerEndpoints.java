/*
 * Serves two JAX-RS GET endpoints under "server" that report on the BPC instances connected in a
 * cluster, read through an OpenSearchBpcPluginManager obtained from an OSGi service tracker. The
 * constructor only stores the bundle context. onStartup creates the trackers that both endpoints
 * read, so it has to run before requests are served, and onShutdown stops them. Each request
 * fetches the connected-server list again. Any exception, including a missing server, is logged
 * and turned into an error response whose language is taken from the request headers, built with
 * the ErrorResponseService tracker.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("server")
@Tag(
        name = "Server API",
        description = "These endpoints allow to list all BPC instances in a cluster and to retrieve information about a specific instance.\n"
                + "\n"
                + "Please be sure that every BPC server in the cluster uses a unique UUID.\n"
                + "This is done by the setting `de.solnotor.bpc.core.karaf.uuid` which can be found in the config file `<BPC-INSTALL-DIR>/karaf/etc/de.solnotor.bpc.core.cfg`.\n"
)
public class ServerEndpoints
{

    private static final Logger LOGGER = LogManager.getLogger( ServerEndpoints.class );

    /**
     * Kept only to build the service trackers in onStartup.
     */
    private final BundleContext bundleContext;
    /**
     * Stays null until onStartup assigns it, which is why it is not final.
     */
    private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;


    public ServerEndpoints( BundleContext bundleContext )
    {
        LOGGER.info( "ServerInfoEndpoints bundleContext={}", bundleContext );

        this.bundleContext = bundleContext;
    }


    public void onStartup()
    {
        LOGGER.info( "onStartup" );

        openSearchBpcPluginManagerTracker = new BpcServicesTracker<>( bundleContext, OpenSearchBpcPluginManager.class );

        errorResponseServiceTracker = new BpcServicesTracker<>( bundleContext, ErrorResponseService.class );
    }


    public void onShutdown()
    {
        LOGGER.info( "onShutdown" );

        // Hands over this instance rather than the two tracker fields, so stopAll decides which
        // trackers it ends; after this the endpoints cannot obtain services.
        BpcServicesTracker.stopAll( this );
    }


    @GET
    @Path( "/list" )
    @Produces( MediaType.APPLICATION_JSON )
    @JacksonFeatures( serializationEnable = { SerializationFeature.INDENT_OUTPUT } )
    @BpcRoleOrRightRequired( role = "SERVER_ADMIN", right = "SERVER_GET_UUIDS" )
    @ApiResponses( value = {
            @ApiResponse( responseCode = "200", description = "OK" ),
    } )
    @OperationDescription(
            summary = "Get the UUIDs of the BPC servers in the cluster.",
            description = "Get the UUIDs of the BPC servers in the cluster."
    )
    @ReturnDescription( "The requested data as JSON." )
    public Response getUUIDsOfServers(
            @Context HttpHeaders hh )
    {
        LOGGER.info( "getUUIDsOfServers" );

        try
        {
            // The service is looked up on every call rather than cached, so each request uses
            // whatever manager the tracker currently holds.
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            ConnectedServersDTO connectedServers = openSearchBpcPluginManager.getConnectedServers();

            // Returns the UUID collection itself as the entity, leaving JSON serialization to
            // Jackson with the indented output that the annotation enables.
            return Response.ok( connectedServers.getUUIDs() ).build();
        }
        catch ( Exception ex )
        {
            LOGGER.error( "Exception while getting the UUIDs of the connected BPC servers.", ex );
            // The same error path as getServerInfo: the exception, the request's language and the
            // error service tracker together produce the response, so failures of both endpoints
            // look alike to clients.
            return ErrorResponse.forException( ex ).languageFrom( hh ).usingTracker( errorResponseServiceTracker ).build();
        }
    }


    @GET
    @Path( "/{uuid}/info" )
    @Produces( MediaType.APPLICATION_JSON )
    @JacksonFeatures( serializationEnable = { SerializationFeature.INDENT_OUTPUT } )
    @BpcRoleOrRightRequired( role = "SERVER_ADMIN", right = "SERVER_GET_INFO" )
    @ApiResponses( value = {
            @ApiResponse( responseCode = "200", description = "OK" ),
            @ApiResponse( responseCode = "404", description = "Requested server not found" )
    } )
    @OperationDescription(
            summary = "Get detailed info of a BPC server in the cluster.",
            description = "Get detailed info of a BPC server in the cluster."
    )
    @ReturnDescription( "The requested data as JSON." )
    public Response getServerInfo(
            @Parameter( description = "the UUID of the BPC server to get the infos for" )
            @PathParam( "uuid" ) String serverUUID,
            @Context HttpHeaders hh )
    {
        LOGGER.info( "getServerInfo serverUUID={}", serverUUID );

        try
        {
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            // Yields null when no connected server carries the given UUID, which the check below
            // treats as not found.
            ConnectedServerDTO connectedServer = openSearchBpcPluginManager.getConnectedServers().getConnectedServerByUUID( serverUUID );
            if ( connectedServer == null )
            {
                // Thrown inside the try so that the catch below turns it into an error response
                // like any other failure; SERVER_NOT_FOUND matches the 404 case listed in
                // ApiResponses. The map supplies the value for the ${uuid} placeholder, so for a
                // request to /server/abc/info with no match the message reads "The server with the
                // UUID 'abc' does not exist."
                throw new SystemException( CoreErrorCode.SERVER_NOT_FOUND,
                        "The server with the UUID '${uuid}' does not exist.",
                        MapUtil.mapOf( "uuid", serverUUID ) );
            }
            // Unlike /list, the DTO is first converted to a JSON string by JsonUtil, and that
            // string is sent as the entity.
            return Response.ok( JsonUtil.asJsonString( connectedServer ) ).build();
        }
        catch ( Exception ex )
        {
            LOGGER.error( "Exception while getting the server info.", ex );
            return ErrorResponse.forException( ex ).languageFrom( hh ).usingTracker( errorResponseServiceTracker ).build();
        }
    }

}
