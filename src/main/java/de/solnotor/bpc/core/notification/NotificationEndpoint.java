/*
 * Serves REST endpoints to add, update, delete and read notifications, and to list those visible
 * to the calling user. Each request method fetches the NotificationManager from its tracker, lets
 * the manager do the work, and returns the result as JSON with status 200. Add and update first
 * build a Notification from the request body, stamp it with the current time, and fill in the
 * originator from the session when the body has none. Any exception inside a request method
 * becomes an ErrorResponse, localised from the request headers through the tracked
 * ErrorResponseService. The two tracker fields are set only in onStartup, so it must run before
 * any request arrives, and onShutdown releases them again.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.ZonedDateTime;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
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
 * JAX-RS endpoint for notification functionality.
 */
@Path("notification")
@Tag(
        name = "Notification API",
        description = "The BPC has a notification functionality to inform users.\n" +
                "This API contains endpoints to use this notification system, " +
                "e.g. to send, update, delete and retrieve notifications.\n"
)
public class NotificationEndpoint {
    private static final Logger LOGGER = LogManager.getLogger(NotificationEndpoint.class);

    /**
     * The bundle context. Used to create service trackers.
     */
    private final BundleContext bundleContext;

    /**
     * The tracker used to track the {@link NotificationManager} service.
     */
    private BpcServicesTracker<NotificationManager> notificationManagerTracker;

    /**
     * The tracker used to track the {@link ErrorResponseService} service.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;


    /**
     * Instantiates a new notification endpoint.
     *
     * @param bundleContext the bundle context
     */
    public NotificationEndpoint(BundleContext bundleContext) {
        // Only the bundle context is stored at construction, so the endpoint cannot serve requests
        // until onStartup has created the trackers from it.
        LOGGER.info("NotificationEndpoint bundleContext={}", bundleContext);
        // Kept final because both trackers in onStartup are built from this same context.
        this.bundleContext = bundleContext;
    }

    /**
     * Creates the service trackers used by the endpoint.
     */
    public void onStartup() {
        LOGGER.info("onStartup");
        // The trackers are resolved lazily: each request method calls getService on them, so a
        // NotificationManager that appears after startup is still found by later requests.
        notificationManagerTracker = new BpcServicesTracker<>(bundleContext, NotificationManager.class);
        // Needed by every catch block in this class, because ErrorResponse uses this tracker to
        // build localised error bodies. Until this line has run, error handling in the request
        // methods has no tracker to work with.
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    /**
     * Stops the service trackers used by the endpoint.
     */
    @SuppressWarnings("unused")
    public void onShutdown() {
        // Shutdown hands the whole endpoint to BpcServicesTracker.stopAll instead of naming each
        // tracker field, so a tracker field added later is covered by the same call.
        LOGGER.info("onShutdown");

        // Cleanup of service trackers
        BpcServicesTracker.stopAll(this);
    }


    /**
     * Adds a notification.
     *
     * @param hh               the http headers
     * @param userSession      the user session
     * @param notificationData the notification data to add
     * @return the response
     */
    @OperationDescription(
            summary = "Add a notification.",
            description =
                    "To add a notification, send a JSON message with the following structure:\n\n" +
                            ".Minimal example\n" +
                            "[source,json]\n" +
                            "----\n" +
                            "{\n" +
                            "   \"subject\": \"Replication problem\",\n" +
                            "   \"message\": \"The database 'postgresql' is not reachable\",\n" +
                            "   \"recipients\": [ \"bpcadmin\" ],\n" +
                            "   \"recipientsType\": \"role\"\n" +
                            "}\n" +
                            "----\n\n" +
                            ".More complex example\n" +
                            "[source,json]\n" +
                            "----\n" +
                            "{\n" +
                            "     \"priority\": 10,\n" +
                            "     \"subject\": \"API expires soon\",\n" +
                            "     \"message\": \"API Key API-39e889a expires soon. Please contact your administrator.\",\n" +
                            "     \"recipients\": [ \"bpcadmin\" ],\n" +
                            "     \"recipientsType\": \"role\",\n" +
                            "     \"icon\": \"fa-file-certificate\",\n" +
                            "     \"type\": \"link\",\n" +
                            "     \"typeSpecificData\": {\n" +
                            "         \"targetModule\": \"_core\",\n" +
                            "         \"route\" : [\"_core\", \"apiKeys\", \"api\", \"API-39e889a\"]\n" +
                            "     }\n" +
                            "}\n" +
                            "----\n\n" +
                            "**Fields**\n\n" +
                            "`id` (optional) :: ID of the notification. A random UUID gets set when not given.\n" +
                            "`priority` (optional) :: Delivery priority of the notification. " +
                            "Can be one of the following values: 0 (Silent), 5 (Toast), 10 (Popup). " +
                            "5 gets used when not given.\n" +
                            "`subject` (required) :: The subject of the notification.\n" +
                            "`message` (optional) :: The message of the notification.\n" +
                            "`recipients` (required) :: The recipients of the notification. Depends on the used `recipientsType`.\n" +
                            "`recipientsType` (required) :: The recipients type of the notification. " +
                            "Can be one of the following values: `user`, `role` or `organisation`.\n" +
                            "`originator` (optional) :: The originator of the notification. The login name of the user session gets used when not given.\n" +
                            "`icon` (optional) :: The Font Awesome icon which should be used when showing the notification.\n" +
                            "`type` (optional) :: The type of the notification. The type 'info' gets used when not given. " +
                            "Other possibility are 'warn', 'error', 'link', etc. " +
                            "Depending on the type, the notification is displayed accordingly in the GUI " +
                            "(see also xref:core:dev/notification_type_view.adoc[]).\n" +
                            "`typeSpecificData` (optional) :: The additional type specific data of the notification.\n" +
                            ""
    )
    @ReturnDescription(
            "The added notification as JSON. " +
                    "Contains additionally the 'date' and 'version' fields which get automatically set/updated."
    )
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "NOTIFICATION_ADMIN", right = "NOTIFICATION_ADD", message = "Not allowed to add notifications")
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "OK"
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Required service was not found"
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Unexpected backend error"
            ),
            @ApiResponse(
                    responseCode = "503",
                    description = "Maintenance mode is active"
            )
    })
    @SuppressWarnings("unused")
    public Response addNotification(
            @Context HttpHeaders hh,
            @Context UserSession userSession,
            NotificationData notificationData) {
        // Only the method name is logged, never the notification body, so subject and message text
        // stay out of the info log.
        LOGGER.info("addNotification");
        // Everything from the service lookup onward sits inside this try block. A lookup failure,
        // a builder failure or a manager failure therefore all end in the same error-response path
        // below.
        try {
            // Process request
            NotificationManager notificationManager = notificationManagerTracker.getService();
            // The builder starts from the client's data but always replaces the date with the
            // server's current time. The originator is replaced only when the body's originator is
            // null. For example, a body without originator sent by a session whose login name is
            // bpcadmin yields originator bpcadmin. An empty string is not null, so it is kept as
            // is. A missing body makes reading notificationData.originator throw, and the catch
            // below turns that into an error response.
            Notification notification = new Notification.Builder(notificationData)
                    .date(ZonedDateTime.now())
                    .originator(notificationData.originator == null ? userSession.getLoginName() : notificationData.originator)
                    .build();
            // The manager's returned object is the one sent back to the client, not the locally
            // built one. The response therefore reflects whatever the manager set while storing
            // it.
            Notification addedNotification = notificationManager.addNotification(notification);
            // Response.ok wraps the notification as the 200 entity, and @Produces makes the JAX-RS
            // runtime serialise it as JSON.
            return Response.ok(addedNotification).build();
        } catch (Exception ex) {
            // Every failure is logged at error level with its stack trace, including failures that
            // are only client mistakes, before the error response is produced.
            LOGGER.error("Failed to add notification.", ex);
            // The HTTP status and message are chosen by ErrorResponse from the exception type, not
            // here. languageFrom picks the response language from the request headers, and the
            // tracked ErrorResponseService builds the body.
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Updates a notification.
     *
     * @param notificationId   the ID of the notification
     * @param hh               the http headers
     * @param userSession      the user session
     * @param notificationData the notification data to set
     * @return the response
     */
    @OperationDescription(
            summary = "Update a notification.",
            description =
                    "To update a notification, send a JSON message with the following structure:\n\n" +
                            ".Minimal example\n" +
                            "[source,json]\n" +
                            "----\n" +
                            "{\n" +
                            "   \"subject\": \"Replication problem\",\n" +
                            "   \"message\": \"The database 'postgresql' is not reachable\",\n" +
                            "   \"recipients\": [ \"bpcadmin\" ],\n" +
                            "   \"recipientsType\": \"role\"\n" +
                            "}\n" +
                            "----\n\n" +
                            ".More complex example\n" +
                            "[source,json]\n" +
                            "----\n" +
                            "{\n" +
                            "     \"priority\": 10,\n" +
                            "     \"subject\": \"API expires soon\",\n" +
                            "     \"message\": \"API Key API-39e889a expires soon. Please contact your administrator.\",\n" +
                            "     \"recipients\": [ \"bpcadmin\" ],\n" +
                            "     \"recipientsType\": \"role\",\n" +
                            "     \"icon\": \"fa-file-certificate\",\n" +
                            "     \"type\": \"link\",\n" +
                            "     \"typeSpecificData\": {\n" +
                            "         \"targetModule\": \"_core\",\n" +
                            "         \"route\" : [\"_core\", \"apiKeys\", \"api\", \"API-39e889a\"]\n" +
                            "     }\n" +
                            "}\n" +
                            "----\n\n" +
                            "**Fields**\n\n" +
                            "`priority` (optional) :: Delivery priority of the notification. " +
                            "Can be one of the following values: 0 (Silent), 5 (Toast), 10 (Popup). " +
                            "5 gets used when not given.\n" +
                            "`subject` (required) :: The subject of the notification.\n" +
                            "`message` (optional) :: The message of the notification.\n" +
                            "`recipients` (required) :: The recipients of the notification. Depends on the used `recipientsType`.\n" +
                            "`recipientsType` (required) :: The recipients type of the notification. " +
                            "Can be one of the following values: `user`, `role` or `organisation`.\n" +
                            "`originator` (optional) :: The originator of the notification. The login name of the user session gets used when not given.\n" +
                            "`icon` (optional) :: The Font Awesome icon which should be used when showing the notification.\n" +
                            "`type` (optional) :: The type of the notification. The type 'info' gets used when not given. " +
                            "Other possibility are 'warn', 'error', 'link', etc. " +
                            "Depending on the type, the notification is displayed accordingly in the GUI " +
                            "(see also xref:core:dev/notification_type_view.adoc[]).\n" +
                            "`typeSpecificData` (optional) :: The additional type specific data of the notification.\n" +
                            ""
    )
    @ReturnDescription(
            "The updated notification as JSON. " +
                    "Contains additionally the 'date' and 'version' fields which get automatically set/updated."
    )
    @PUT
    @Path("/{notificationId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "NOTIFICATION_ADMIN", right = "NOTIFICATION_UPDATE", message = "Not allowed to update notifications")
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "OK"
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Required service was not found"
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Unexpected backend error"
            ),
            @ApiResponse(
                    responseCode = "503",
                    description = "Maintenance mode is active"
            )
    })
    @SuppressWarnings("unused")
    public Response updateNotification(
            @Parameter(description = "the ID of the notification to update") @PathParam("notificationId") String notificationId,
            @Context HttpHeaders hh,
            @Context UserSession userSession,
            NotificationData notificationData) {
        // The path ID is logged so failed updates can be matched to a notification in the log.
        LOGGER.info("updateNotification notificationId={}", notificationId);
        try {
            // Process request
            NotificationManager notificationManager = notificationManagerTracker.getService();
            // The ID from the URL path overrides any ID in the body, so a PUT to one path can only
            // ever target that notification. The date is reset to the current time on every
            // update. As in add, a body without originator gets the updating user's login name
            // rather than keeping an earlier value.
            Notification notification = new Notification.Builder(notificationData)
                    .id(notificationId)
                    .date(ZonedDateTime.now())
                    .originator(notificationData.originator == null ? userSession.getLoginName() : notificationData.originator)
                    .build();
            // Whether the notification must already exist, and how a missing one is reported, is
            // left to the manager. Any exception it throws reaches the catch below.
            Notification updatedNotification = notificationManager.updateNotification(notification);
            // The manager's result is returned, so the client sees the state after the update, not
            // the request body it sent.
            return Response.ok(updatedNotification).build();
        } catch (Exception ex) {
            // Failures are logged with the same pattern as add, so both are recognised by their
            // distinct message.
            LOGGER.error("Failed to update notification.", ex);
            // Identical error mapping to the other methods, so clients get one error format across
            // all notification endpoints.
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Deletes a notification.
     *
     * @param notificationId the ID of the notification
     * @param hh             the http headers
     * @param userSession    the user session
     * @return the response
     */
    @DELETE
    @Path("/{notificationId}")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "NOTIFICATION_ADMIN", right = "NOTIFICATION_DELETE", message = "Not allowed to delete notifications")
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "OK"
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Missing resource:\n\n" +
                            "* Required service was not found\n" +
                            "* Requested notification was not found\n"
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Unexpected backend error"
            ),
            @ApiResponse(
                    responseCode = "503",
                    description = "Maintenance mode is active"
            )
    })
    @OperationDescription(
            summary = "Delete a specific notification.",
            description = "Delete a specific notification."
    )
    @ReturnDescription(
            "The deleted notification as JSON."
    )
    @SuppressWarnings("unused")
    public Response deleteNotification(
            @Parameter(description = "the ID of the notification to delete") @PathParam("notificationId") String notificationId,
            @Context HttpHeaders hh,
            @Context UserSession userSession) {
        // The userSession parameter is not read in this method body. Deletion goes straight to the
        // manager by ID.
        LOGGER.info("deleteNotification notificationId={}", notificationId);
        try {
            // Process request
            NotificationManager notificationManager = notificationManagerTracker.getService();
            // The deleted notification itself is returned, so the client gets the removed content
            // in the response. A missing ID surfaces as whatever exception the manager throws,
            // which the catch below maps to an error response.
            Notification deletedNotification = notificationManager.deleteNotificationById(notificationId);
            // A successful delete answers with 200 and the deleted notification as the body, not
            // with 204.
            return Response.ok(deletedNotification).build();
        } catch (Exception ex) {
            // Logged at error level like the other methods, even when the cause is only an unknown
            // ID.
            LOGGER.error("Failed to delete notification.", ex);
            // The documented 404 for an unknown notification depends on how ErrorResponse maps the
            // manager's exception, since no status is set here.
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Gets a notification.
     *
     * @param notificationId the ID of the notification
     * @param hh             the http headers
     * @param userSession    the user session
     * @return the response
     */
    @GET
    @Path("/{notificationId}")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "OK"
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Missing resource:\n\n" +
                            "* Required service was not found\n" +
                            "* Requested notification was not found or no access rights\n"
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Unexpected backend error"
            ),
            @ApiResponse(
                    responseCode = "503",
                    description = "Maintenance mode is active"
            )
    })
    @OperationDescription(
            summary = "Get the data of a notification.",
            description = "Get the data of a notification."
    )
    @ReturnDescription(
            "The data of the requested notification as JSON."
    )
    @SuppressWarnings("unused")
    public Response getNotification(
            @Parameter(description = "the ID of the notification to get the data for") @PathParam("notificationId") String notificationId,
            @Context HttpHeaders hh,
            @Context UserSession userSession) {
        // Reading a single notification only needs a session, not a notification role or right.
        // Access is instead checked against the loaded notification below.
        LOGGER.info("getNotification notificationId={}", notificationId);
        try {
            // Process request
            NotificationManager notificationManager = notificationManagerTracker.getService();
            // Loading by ID is not filtered by user, so the access check must follow before
            // anything is returned.
            Notification notification = notificationManager.getNotification(notificationId);
            // A missing notification and one the session may not see are deliberately handled
            // alike. A caller without rights cannot tell whether the ID exists, because both cases
            // answer the same way.
            if (notification == null || !notification.hasAccessRight(userSession)) {
                // This exception is thrown inside the try block, so it is also logged at error
                // level by the catch below and converted like any other failure.
                throw new NotificationNotFoundException(notificationId);
            }
            // The check above has passed, so only a notification the session may see is
            // serialised.
            return Response.ok(notification).build();
        } catch (Exception ex) {
            // Logging includes the not-found and no-access cases thrown just above.
            LOGGER.error("Failed to get notification.", ex);
            // ErrorResponse turns the NotificationNotFoundException from above into the documented
            // 404.
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Gets the notification of the requesting user.
     *
     * @param start     paging start parameter
     * @param limit     number of notifications to get
     * @param hh        the http headers
     * @param userSession    the user session
     * @return the response
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "OK"
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Required service was not found"
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Unexpected backend error"
            ),
            @ApiResponse(
                    responseCode = "503",
                    description = "Maintenance mode is active"
            )
    })
    @OperationDescription(
            summary = "Get the notification of the requesting user.",
            description = "Get the notification of the requesting user."
    )
    @ReturnDescription(
            "The requested notifications of the user as JSON."
    )
    @SuppressWarnings("unused")
    public Response getNotifications(
            @Parameter(description = "paging start parameter") @DefaultValue("0") @QueryParam("start") Integer start,
            @Parameter(description = "number of notifications to get") @DefaultValue("1000") @QueryParam("limit") Integer limit,
            @Context HttpHeaders hh,
            @Context UserSession userSession) {
        // Paging values are not logged here, only the method name.
        LOGGER.info("getNotifications");
        // The manager receives the whole session, so it decides which notifications belong to the
        // user.
        try {
            // Process request
            NotificationManager notificationManager = notificationManagerTracker.getService();
            // When the query parameters are absent, JAX-RS supplies the defaults 0 and 1000. For
            // example, ?start=20&limit=10 asks the manager for up to 10 notifications beginning at
            // offset 20. A value that is not an integer fails parameter conversion in JAX-RS
            // before this method runs.
            Notifications notifications = notificationManager.getNotifications(userSession, start, limit);
            // The Notifications object is returned as built by the manager, including its paging
            // data.
            return Response.ok(notifications).build();
        } catch (MaintenanceModeEnabledException ex) {
            // Maintenance mode gets its own catch only to skip the error log, since it is an
            // expected state rather than a failure. The response is built exactly as in the
            // general case. This catch must come before catch Exception, because Java rejects a
            // subclass catch that follows its superclass.
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        } catch (Exception ex) {
            // All other failures are logged at error level before being mapped to an error
            // response.
            LOGGER.error("Failed to get notifications.", ex);
            // The same builder chain as the maintenance case, so both paths differ only in
            // logging.
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

}
