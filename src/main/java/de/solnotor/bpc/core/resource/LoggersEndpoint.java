/*
 * Exposes logger levels over REST: it lists every logger known to the Karaf log service with its
 * level, reports the accepted level names, and changes one logger's level. The constructor fixes
 * the set of accepted level names. onStartup must run before any request, because it creates the
 * two trackers that the handlers read, and onShutdown passes this instance to
 * BpcServicesTracker.stopAll. Each handler catches any exception and turns it into an error
 * response built with the error response service tracker and the language taken from the request
 * headers.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.karaf.log.core.LogService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("loggers")
@Tag(name = "Loggers API",
description = "These endpoints allow to retrieve all loggers with their log level and to set the log level." + "\n\n" +
		"Loggers are defined in the file: `<BPC-INSTALL-DIR>/karaf/etc/org.ops4j.pax.logging.cfg`" + "\n")
public class LoggersEndpoint {

	private static final Logger LOGGER = LogManager.getLogger(LoggersEndpoint.class);
	private final BundleContext bundleContext;
	/**
	 * The trackers are not final because onStartup creates them; they stay null until it has run.
	 */
	private BpcServicesTracker<LogService> karafLogServiceTracker;
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
	/**
	 * Holds upper-case names only. setLogLevel upper-cases its input before the membership test,
	 * so "warn" is accepted as "WARN". getValidLogLevels returns this set unchanged.
	 */
	private final Set<String> validLogLevels;

	public LoggersEndpoint(BundleContext bundleContext) {
		LOGGER.info("LoggersEndpoint bundleContext={}", bundleContext);
		this.bundleContext = bundleContext;
		// "DEFAULT" is accepted along with the usual level names, so callers can pass it through
		// to the log service.
		this.validLogLevels = SetUtil.setOf(new String[]{"OFF", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "DEFAULT"});
	}

	public void onStartup() {
		LOGGER.info("onStartup");
		// Creates the log service tracker here rather than in the constructor; each request asks
		// it for the service again.
		this.karafLogServiceTracker = new BpcServicesTracker<>(this.bundleContext, LogService.class);
		this.errorResponseServiceTracker = new BpcServicesTracker<>(this.bundleContext, ErrorResponseService.class);
	}

	public void onShutdown() {
		LOGGER.info("onShutdown");
		BpcServicesTracker.stopAll(this);
	}

	@GET
	@Path("/all")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "LOGGERS_ADMIN",
			right = "LOGGERS_LIST_ALL",
			message = "Not allowed to get a list of all loggers.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK")
	})
	@OperationDescription(summary = "Get all configured loggers with their currently set log level.",
			description = "Get all configured loggers with their currently set log level.")
	@ReturnDescription("The requested data as JSON")
	public Response getAllLoggers(@Context HttpHeaders hh) {
		LOGGER.info("getAllLoggers");

		try {
			LogService karafLogService = this.karafLogServiceTracker.getService();
			// The argument "ALL" asks Karaf for every configured logger at once, not for a single
			// named one. The result maps each logger name to its level name.
			Map<String, String> loggers = karafLogService.getLevel("ALL");
			List<Map<String, Object>> resp = new ArrayList<>();
			for (String logger : loggers.keySet()) {
				// Turns each map entry into a two-key object, so the JSON is an array such as
				// [{"name":"ROOT","level":"INFO"}]. Map.of rejects null values, so a logger with a
				// null level throws here, and the request ends in the error response below.
				resp.add(Map.of("name", logger, "level", loggers.get(logger)));
			}
			return Response.ok(resp).build();
		} catch (Exception ex) {
			// Any failure, including a missing log service, ends here instead of escaping the
			// resource method.
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(this.errorResponseServiceTracker)
					.build();
		}
	}

	@GET
	@Path("/levels/valid")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "LOGGERS_ADMIN",
			right = "LOGGERS_LIST_VALID_LEVELS",
			message = "Not allowed to get a list of all valid log levels.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK")
	})
	@OperationDescription(summary = "Get a list of valid log levels.",
			description = "Get a list of valid log levels.")
	@ReturnDescription("The requested data as JSON")
	public Response getValidLogLevels(@Context HttpHeaders hh) {
		LOGGER.info("getValidLogLevels");

		try {
			return Response.ok(this.validLogLevels).build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(this.errorResponseServiceTracker)
					.build();
		}
	}

	@POST
	@Path("/level")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "LOGGERS_ADMIN",
			right = "LOGGERS_SET_LEVEL",
			message = "Not allowed to set the log level of a logger.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK")
	})
	@OperationDescription(summary = "Set the log level of a specific logger.",
			description = "Set the log level of a specific logger.")
	public Response setLogLevel(
			@Parameter(description = "the name of the logger to set the log level for") @FormParam("logger") String logger,
			@Parameter(description = "the log level to set. Like INFO, WARN, ERROR, ...") @FormParam("level") String level,
			@Context HttpHeaders hh) {
		LOGGER.info("setLogLevel");

		try {
			// The level is checked before the logger, so a request missing both reports only the
			// level.
			if (StringUtil.isNullOrEmpty(level)) throw new IllegalArgumentException("The path parameter 'level' is not set.");
			level = level.toUpperCase();
			if (!this.validLogLevels.contains(level)) {
				// For example, "verbose" becomes "VERBOSE", which is not in the set, so this
				// throws and the catch below builds the error response.
				throw new IllegalArgumentException("The path parameter value '" + level + "' of 'level' is invalid. Must be one of: " + this.validLogLevels);
			}
			if (StringUtil.isNullOrEmpty(logger)) throw new IllegalArgumentException("The query parameter 'logger' is not set.");

			LogService karafLogService = this.karafLogServiceTracker.getService();
			// Reached only after both form values have passed the checks above; the log service is
			// looked up only at this point.
			karafLogService.setLevel(logger, level);

			// On success the 200 response has an empty body.
			return Response.ok().build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(this.errorResponseServiceTracker)
					.build();
		}
	}

}
