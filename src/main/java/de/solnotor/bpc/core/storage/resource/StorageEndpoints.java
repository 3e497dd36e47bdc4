/*
 * Serves a JAX-RS resource that reads, creates, updates and deletes store items, passing each
 * request to the StorageService that a BpcServicesTracker finds. Each handler logs the request and
 * calls the service with the caller's UserSession. On success it wraps the result in a 200
 * response. On any exception it logs the failure and returns a response built by ErrorResponse,
 * using the request's HttpHeaders and a second tracker for ErrorResponseService. Request bodies
 * arrive as a generic Map and StoreItemFactory turns them into StoreItem objects before the
 * service sees them. The trackers are created in onStartup, not in the constructor, so onStartup
 * must run before any request is served.
 */
package de.solnotor.bpc.core.storage.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.core.storage.StoreItemFactory;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.util.TimeZoneUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.net.HttpURLConnection;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * The class path "storage" prefixes every method path, so the routes are storage/store/{storeId}
 * and storage/store/{storeId}/{itemId}. Methods that share one of these paths are told apart only
 * by HTTP method and media type.
 */
@Path("storage")
@Tag(name = "Storage API", description = "Modules can use the Storage API to store custom data in specific storage indices.\n" +
        "This API provides additional filtering and read and write restrictions with respect to users, roles and organizations.\n")
public class StorageEndpoints  {

    private static final Logger LOGGER = LogManager.getLogger(StorageEndpoints.class);

    /**
     * Kept from construction so that onStartup can build both trackers later.
     */
    private final BundleContext bundleContext;
    /**
     * Stays null until onStartup. Every endpoint calls getService() on it without a null check, so
     * startup is a precondition for serving requests.
     */
    private BpcServicesTracker<StorageService> storageServiceTracker;
    /**
     * Passed to ErrorResponse on every failure path so the error body can be produced through an
     * ErrorResponseService. Like the storage tracker, it is null until onStartup.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Only stores the context. No tracker is created here, so constructing the resource does not
     * depend on which services are registered.
     */
    public StorageEndpoints(BundleContext bundleContext) {
        LOGGER.info("StorageEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOGGER.info("onStartup");
        // Both trackers are created together here. From this point, when a service is absent,
        // getService() fails inside each request's try block and the catch turns that into an
        // error response. Startup itself does not fail.
        storageServiceTracker = new BpcServicesTracker<>(bundleContext, StorageService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOGGER.info("onShutdown");
        // Receives this instance, the same object whose tracker fields onStartup filled.
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Lists the items of one store, with paging, a Lucene query string, a JSON filter and a sort
     * instruction, all passed through to StorageService.getItems. When start and limit are absent
     * they default to 0 and 1000. Example: GET storage/store/views with no query parameters
     * reaches the service with start 0, limit 1000 and null for query, filter, sort and both time
     * zone inputs. The result is serialized as indented JSON.
     */
    @GET
    @Path("/store/{storeId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures( serializationEnable = { SerializationFeature.INDENT_OUTPUT } )
    @BpcUserSessionRequired
    @ApiResponses( value = { @ApiResponse(responseCode = HttpURLConnection.HTTP_OK + "", description = "OK"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_NOT_FOUND + "", description = "OpenSearch service not found"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR + "", description = "Failure due to one of the following reasons:\n\n" +
                    "* Given JSON could not be parsed\n" +
                    "* Something went wrong while accessing OpenSearch\n")} )
    @OperationDescription(
            summary = "Get store items from the OpenSearch index `bpc-store-<storeId>`.",
            description = "Get store items from the OpenSearch index `bpc-store-<storeId>`.\n" +
                    "Returns an empty response when the store does not exist.\n")
    @ReturnDescription("The requested store items as JSON")
    public Response getItems(@Parameter(description = "the ID of the store to get the items from") @PathParam("storeId") String storeId,
                             @Parameter(description = "timezone offset like `GMT+2` (optional). Is used if a date field is accessed in the `filter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.") @QueryParam("timezoneOffset") String timezoneOffset,
                             @Parameter(description = "timezone name like `Europe/Berlin` (optional). Is used if a date field is accessed in the `filter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.") @QueryParam("timezoneName") String timezoneName,
                             @Parameter(description = "first record to be read (optional, default = 0)") @QueryParam("start") @DefaultValue("0") Integer start,
                             @Parameter(description = "number of records to read (optional, default = 1000, max. 10.000)") @QueryParam("limit") @DefaultValue("1000") Integer limit,
                             @Parameter(description = "simple search (optional). Example `city:berlin`. Additional information of the https://opensearch.org/docs/latest/query-dsl/full-text/query-string/[Lucene Query String Syntax].") @QueryParam("query") String query,
                             @Parameter(description = "complex filter format like done from the monitor endpoint (optional). Example: `[{\"property\":\"processid\",\"operator\":\"gte\",\"value\":1000,\"source\":\"raw\",\"invert\":false}]`") @QueryParam("filter") String filter,
                             @Parameter(description = "determination by which field the entries should be sorted (optional). Format: fieldname\\|[ASC\\|DESC]. Example: `processid\\|DESC`. Multiple sorting instructions can be specified comma separated.") @QueryParam("sort") String sort,
                             @Context UserSession userSession,
                             @Context HttpHeaders hh) {
        // Logs every parameter, including the raw query and filter strings as received.
        LOGGER.info("getItems storeId={}, timezoneOffset={}, timezoneName={}, start={}, limit={}, query={}, filter={}, sort={}",
                storeId, timezoneOffset, timezoneName, start, limit, query, filter, sort);

        try {
            // Both time zone inputs are reduced to one ID here. The service receives only that ID,
            // not the raw offset or name.
            String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);
            // start, limit, query, filter and sort are passed on exactly as received. The session
            // is handed over unchanged, and this method makes no access check of its own.
            StoreItems storeItems = storageServiceTracker.getService().getItems(storeId, start, limit, query, filter, sort, timeZoneId, userSession);
            return Response.ok(storeItems, MediaType.APPLICATION_JSON).build();

        } catch (StoreNotFoundException ex) {
            // A store that does not exist yet is not an error; an empty result is returned instead.
            LOGGER.info("Returning empty store items, because the store with the id '{}' does not exist at the moment (no views created from the frontend).", storeId);
            // The empty result echoes the requested storeId, start and limit. Example: a request
            // with start 20 and limit 50 for a missing store returns an empty StoreItems carrying
            // 20 and 50, so the client sees the paging window it asked for.
            StoreItems storeItems = new StoreItems(storeId, start, limit);
            return Response.ok(storeItems, MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            // Any other failure, including a missing StorageService or an unusable time zone or
            // filter, ends here. This catch must stay after the StoreNotFoundException catch, or a
            // missing store would become an error response.
            LOGGER.error("get store items failed", e);
            // The status code and message come from the ErrorResponse builder, not from this
            // class. The language is taken from the request headers.
            return ErrorResponse.forException(e).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Reads a single item by store ID and item ID. Unlike getItems, a missing store has no special
     * case. StoreNotFoundException falls into the general catch like any other failure, so the
     * caller gets an error response, not an empty result.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/store/{storeId}/{itemId}")
    @JacksonFeatures( serializationEnable = { SerializationFeature.INDENT_OUTPUT } )
    @BpcUserSessionRequired
    @ApiResponses( value = { @ApiResponse(responseCode = HttpURLConnection.HTTP_OK + "", description = "OK"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_FORBIDDEN + "", description = "No access rights"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_NOT_FOUND + "", description = "Missing resource:\n\n" +
                    "* OpenSearch service not found\n" +
                    "* Store not found\n" +
                    "* Store item not found\n"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR + "", description = "Something went wrong while accessing OpenSearch")} )
    @OperationDescription(
            summary = "Get a specific store item from the OpenSearch index `bpc-store-<storeId>`.",
            description = "Get a specific store item from the OpenSearch index `bpc-store-<storeId>`.")
    @ReturnDescription("The requested store item as JSON")
    public Response getItem(@Parameter(description = "the ID of the store to get the data from") @PathParam("storeId") String storeId,
                            @Parameter(description = "the ID of the item") @PathParam("itemId") String itemId,
                            @Context UserSession userSession,
                            @Context HttpHeaders hh) {
        LOGGER.info("getItem storeId={}, itemId={}", storeId, itemId);

        try {
            // The session is passed through unchanged. Any access decision for this item is left
            // to the service, since this method checks nothing itself.
            StoreItem storeItem = storageServiceTracker.getService().getItem(storeId, itemId, userSession);
            // The item is returned as the service produced it, serialized as indented JSON.
            return Response.ok(storeItem, MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            // Every failure goes through this single catch, whether the service is missing, the
            // store or item is missing, or the storage call fails.
            LOGGER.error("get store item failed", e);
            return ErrorResponse.forException(e).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Creates an item under a server-generated ID. The JSON body arrives as a Map<String,Object>,
     * is converted by StoreItemFactory, and is written with StorageService.createItem. The
     * response carries only the new ID, so the client must keep it to address the item later
     * through the {itemId} routes.
     */
    @OperationDescription(
            summary = "Creates a new store item.",
            description = "Creates a new store item.\n" +
                    "Writes the provided store item data to the OpenSearch index `bpc-store-<storeId>`.\n" +
                    "It uses a new ID for the store item and sets this also in the given store item data.\n" +
                    "Not well known elements on root level are automatically saved to the field 'customFields' to avoid OpenSearch mapping problems.\n\n" +
                    ".all fields example\n" +
                    "[source,json]\n" +
                    "----\n{\n   \"id\": \"1f697af5-c147-3d94-c529-e06f3f15bb87\",\n" +
                    "   \"moduleId\": \"monitor\",\n" +
                    "   \"moduleInstanceId\": \"audit_log\",\n" +
                    "   \"name\": \"data_view\",\n" +
                    "   \"value\": {\n       \"foo\": \"bar\"\n   },\n" +
                    "   \"favorite\": true,\n" +
                    "   \"readRestriction\" : {\n" +
                    "       \"user\": \"example_user\",\n" +
                    "       \"organisations\": [ \"DEFAULT\" ],\n" +
                    "       \"roles\": [ \"expert\", \"advanced\", \"beginner\" ],\n" +
                    "       \"rights\": [ \"loadModule_monitor\" ]\n" +
                    "   },\n" +
                    "   \"writeRestriction\" : {\n" +
                    "       \"user\": \"example_user\",\n" +
                    "       \"organisations\": [ \"DEFAULT\" ],\n" +
                    "       \"roles\": [ \"expert\" ],\n" +
                    "       \"rights\": [ \"loadModule_monitor\" ]\n" +
                    "   },\n" +
                    "   \"customFields\": {\n" +
                    "       \"foo\": \"bar\"\n" +
                    "   }\n" +
                    "}\n----\n\n" +
                    "**Fields**\n\n" +
                    "`id` (irrelevant) :: ID of the store item. A new random UUID gets set instead.\n" +
                    "`moduleId` (optional) :: The ID of the module the store item belongs to. Can be used as a filter value while getting items.\n" +
                    "`moduleInstanceId` (optional) :: The ID of the module instance the store item belongs to. Can be used as a filter value while getting items.\n" +
                    "`name` (optional) :: The name of the store item (be creative). Can be used as a filter value while getting items.\n" +
                    "`value` (required) :: The actual value/content/data of the store item.\n" +
                    "`favorite` (optional) :: To flag the store item as a favorite. Defaults to false.\n" +
                    "`readRestriction` (required) :: The read restrictions. Define who can read this item. At least one of the sub elements should be set.\n" +
                    "`readRestriction.user` (optional) :: Only this username has read access to this store item. When set the other fields 'organisations', 'roles' and 'rights' are not saved.\n" +
                    "`readRestriction.organisations` (optional) :: Anyone with one of these organisations has read access to this store item.\n" +
                    "`readRestriction.roles` (optional) :: Anyone with one of these roles has read access to this store item.\n" +
                    "`readRestriction.rights` (optional) :: Anyone with one of these rights has read access to this store item.\n" +
                    "`writeRestriction` (required) :: The write restrictions. Define who can update and delete this item. At least one of the sub elements should be set.\n" +
                    "`writeRestriction.user` (optional) :: Only this username has write access to this store item. When set the other fields 'organisations', 'roles' and 'rights' are not saved.\n" +
                    "`writeRestriction.organisations` (optional) :: Anyone with one of these organisations has write access to this store item.\n" +
                    "`writeRestriction.roles` (optional) :: Anyone with one of these roles has write access to this store item.\n" +
                    "`writeRestriction.rights` (optional) :: Anyone with one of these rights has write access to this store item.\n" +
                    "`customFields` (optional) :: Values that do not fit into the 'value' field.\n")
    @ReturnDescription("The ID of the created store item")
    @POST
    @Path("/store/{storeId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses( value = { @ApiResponse(responseCode = HttpURLConnection.HTTP_OK + "", description = "OK"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_NOT_FOUND + "", description = "Missing resource:\n\n" +
                    "* OpenSearch service not found\n" +
                    "* Store not found\n"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_NOT_ACCEPTABLE + "", description = "Mandatory fields missing"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR + "", description = "Failure due to one of the following reasons:\n\n" +
                    "* Store could not be created\n" +
                    "* Problem with the given JSON\n" +
                    "* Something went wrong while accessing OpenSearch\n")} )
    public Response createItem(@Parameter(description = "the ID of the store") @PathParam("storeId") String storeId,
                               Map<String,Object> jsonObject,
                               @Context UserSession userSession,
                               @Context HttpHeaders hh)
    {
        LOGGER.info("createItem storeId={}", storeId);

        try {
            // Always the generated item ID should be used.
            String itemId = UUIDGenerator.randomUUID();
            // The ID is generated before the factory runs. If the factory throws, for example on a
            // body it cannot convert, that ID is dropped and the storage service is never called.
            StoreItem storeItem = StoreItemFactory.create(itemId, jsonObject);
            // The ID is only sent back after this call returns without an exception. On failure
            // the client receives the error response and never learns an ID for the failed call.
            storageServiceTracker.getService().createItem(storeId, storeItem, userSession);
            // The response entity is the bare ID string. Unlike the read endpoints, no indentation
            // feature is configured here.
            return Response.ok(itemId).build();
        }
        catch (Exception ex) {
            // Failures in ID generation, in conversion of the body and in the storage call all
            // land in this catch.
            LOGGER.error("Creating store item failed", ex);
            // The same error path as the other endpoints, so the client gets a consistent error
            // format whichever step failed.
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Takes the same body format as createItem, but the item ID comes from the path and is given
     * to StoreItemFactory. The path therefore decides which item is written. Whether the write
     * updates or creates is left to StorageService.updateOrCreateItem.
     */
    @OperationDescription(
            summary = "Creates or updates a store item.",
            description = "Creates or updates a store item.\n" +
                    "Writes the provided store item data in the body to the OpenSearch index `bpc-store-<storeId>`.\n" +
                    "An existing store item gets updated and a not existing one gets created.\n" +
                    "Not well known elements on root level are automatically saved to the field 'customFields' to avoid OpenSearch mapping problems.\n\n" +
                    ".all fields example\n" +
                    "[source,json]\n" +
                    "----\n{\n   \"id\": \"1f697af5-c147-3d94-c529-e06f3f15bb87\",\n" +
                    "   \"moduleId\": \"monitor\",\n" +
                    "   \"moduleInstanceId\": \"audit_log\",\n" +
                    "   \"name\": \"data_view\",\n" +
                    "   \"value\": {\n       \"foo\": \"bar\"\n   },\n" +
                    "   \"favorite\": true,\n" +
                    "   \"readRestriction\" : {\n" +
                    "       \"user\": \"example_user\",\n" +
                    "       \"organisations\": [ \"DEFAULT\" ],\n" +
                    "       \"roles\": [ \"expert\", \"advanced\", \"beginner\" ],\n" +
                    "       \"rights\": [ \"loadModule_monitor\" ]\n" +
                    "   },\n" +
                    "   \"writeRestriction\" : {\n" +
                    "       \"user\": \"example_user\",\n" +
                    "       \"organisations\": [ \"DEFAULT\" ],\n" +
                    "       \"roles\": [ \"expert\" ],\n" +
                    "       \"rights\": [ \"loadModule_monitor\" ]\n" +
                    "   },\n" +
                    "   \"customFields\": {\n" +
                    "       \"foo\": \"bar\"\n" +
                    "   }\n" +
                    "}\n----\n\n" +
                    "**Fields**\n\n" +
                    "`id` (irrelevant) :: ID of the store item. The path parameter get set in the given document instead.\n" +
                    "`moduleId` (optional) :: The ID of the module the store item belongs to. Can be used as a filter value while getting items.\n" +
                    "`moduleInstanceId` (optional) :: The ID of the module instance the store item belongs to. Can be used as a filter value while getting items.\n" +
                    "`name` (optional) :: The name of the store item (be creative). Can be used as a filter value while getting items.\n" +
                    "`value` (required) :: The actual value/content/data of the store item.\n" +
                    "`favorite` (optional) :: To flag the store item as a favorite. Defaults to false.\n" +
                    "`readRestriction` (required) :: The read restrictions. Define who can read this item. At least one of the sub elements should be set.\n" +
                    "`readRestriction.user` (optional) :: Only this username has read access to this store item. When set the other fields 'organisations', 'roles' and 'rights' are not saved.\n" +
                    "`readRestriction.organisations` (optional) :: Anyone with one of these organisations has read access to this store item.\n" +
                    "`readRestriction.roles` (optional) :: Anyone with one of these roles has read access to this store item.\n" +
                    "`readRestriction.rights` (optional) :: Anyone with one of these rights has read access to this store item.\n" +
                    "`writeRestriction` (required) :: The write restrictions. Define who can update and delete this item. At least one of the sub elements should be set.\n" +
                    "`writeRestriction.user` (optional) :: Only this username has write access to this store item. When set the other fields 'organisations', 'roles' and 'rights' are not saved.\n" +
                    "`writeRestriction.organisations` (optional) :: Anyone with one of these organisations has write access to this store item.\n" +
                    "`writeRestriction.roles` (optional) :: Anyone with one of these roles has write access to this store item.\n" +
                    "`writeRestriction.rights` (optional) :: Anyone with one of these rights has write access to this store item.\n" +
                    "`customFields` (optional) :: Values that do not fit into the 'value' field.\n")
    @POST
    @Path("/store/{storeId}/{itemId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses( value = { @ApiResponse(responseCode = HttpURLConnection.HTTP_OK + "", description = "OK"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_FORBIDDEN + "", description = "Access rights not sufficient to update the store item"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_NOT_FOUND + "", description = "Missing resource:\n\n" +
                    "* OpenSearch service not found\n" +
                    "* Store not found\n"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_NOT_ACCEPTABLE + "", description = "Mandatory fields missing"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR + "", description = "Failure due to one of the following reasons:\n\n" +
                    "* Store could not be created\n" +
                    "* Problem with the given JSON\n" +
                    "* Something went wrong while accessing OpenSearch\n")} )
    public Response updateOrCreateItem(@Parameter(description = "the ID of the store") @PathParam("storeId") String storeId,
                                       @Parameter(description = "the ID of the item") @PathParam("itemId") String itemId,
                                       Map<String,Object> jsonObject,
                                       @Context UserSession userSession,
                                       @Context HttpHeaders hh)
    {
        LOGGER.info("updateOrCreateItem storeId={}, itemId={}", storeId, itemId);

        try {
            // The path itemId is passed in place of a generated one. Example: POST
            // storage/store/views/abc builds the StoreItem with ID abc, whatever id the body
            // contains.
            StoreItem storeItem = StoreItemFactory.create(itemId, jsonObject);
            // The session goes to the service unchanged, and any write-permission decision happens
            // there, since this method checks nothing.
            storageServiceTracker.getService().updateOrCreateItem(storeId, storeItem, userSession);
            // Returns 200 with no entity, because the caller already knows the ID from the path.
            return Response.ok().build();
        }
        catch (Exception ex) {
            // Conversion errors and storage failures both end here, so a rejected body and a
            // failed write reach the client by the same route.
            LOGGER.error("updating or creating store item failed", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Deletes one item. It shares its path with getItem and updateOrCreateItem, and JAX-RS selects
     * this method only for HTTP DELETE.
     */
    @DELETE
    @Path("/store/{storeId}/{itemId}")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses( value = { @ApiResponse(responseCode = HttpURLConnection.HTTP_OK + "", description = "OK"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_FORBIDDEN + "", description = "Access rights not sufficient to delete the store item"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_NOT_FOUND + "", description = "Missing resource:\n\n" +
                    "* OpenSearch service not found\n" +
                    "* Store not found\n" +
                    "* Store item not found\n"),
            @ApiResponse(responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR + "", description = "Something went wrong while accessing OpenSearch")} )
    @OperationDescription(
            summary = "Deletes a specific store item from OpenSearch.",
            description = "Deletes a specific store item from the OpenSearch index `bpc-store-<storeId>`.")
    public Response deleteItem(@Parameter(description = "the ID of the store") @PathParam("storeId") String storeId,
                               @Parameter(description = "the ID of the item to delete") @PathParam("itemId") String itemId,
                               @Context UserSession userSession,
                               @Context HttpHeaders hh)
    {
        LOGGER.info("deleteItem storeId={}, itemId={}", storeId, itemId);

        try {
            // Only the IDs and the session are passed. No body is read, and the item is not loaded
            // here before the delete.
            storageServiceTracker.getService().deleteItem(storeId, itemId, userSession);
            // Success returns 200 with no entity.
            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("delete store item failed", ex);
            // A missing store or item is not treated specially here. It leaves the service as an
            // exception and is turned into an error response like any other failure.
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
}
