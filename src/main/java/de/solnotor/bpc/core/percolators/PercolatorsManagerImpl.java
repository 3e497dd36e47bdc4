/*
 * Keeps percolator queries in OpenSearch indices tied to client sessions of this server, and turns
 * replicated, single-indexed or deleted data into websocket messages for the sessions whose
 * percolators match. Registration checks the session through the client session manager and hands
 * the query to PercolatorsOpenSearchHandler. The three inform entry points each build a
 * PercolatorsProcessor from the valid percolators of the index, feed it the changed IDs and
 * process it, then end in the processor-based overload. That overload either broadcasts one
 * summary event under session id "ALL" or sends one dataLoaded event per affected percolator. The
 * server UUID is shared state that an event handler can replace at any time, and a removed session
 * triggers deletion of its percolators.
 */
package de.solnotor.bpc.core.percolators;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorRelatedDatabaseIDs;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.utils.EventUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.index.query.QueryBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Manages percolators.
 *
 */
public class PercolatorsManagerImpl implements PercolatorsManager, BpcService {

  private static final Logger LOGGER = LogManager.getLogger(PercolatorsManagerImpl.class);
  private final BundleContext bundleContext;
  /**
   * Written by ServerUuidUpdatedEventHandler on an event delivery thread and read by registration
   * and notification, so volatile makes a new value visible to those readers without locking.
   */
  private volatile String serverUUID;
  /**
   * Trackers resolve their service on each getService call, which may throw
   * ServiceNotFoundException when the service is absent; this is why most public methods declare
   * that exception.
   */
  private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
  private final BpcServicesTracker<EventManager> eventManagerTracker;
  private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
  private final EventRegistration eventRegistration;

  /**
   * Creates a new instance of this class and initializes it by a bundle context and a id.
   *
   * <p>
   * The bundle context is needed for BPC services tracking and the event registration.
   * A unique server id is used to identify the percolators of the own BPC instance.
   * </p>
   *
   * @param bundleContext the bundle context
   * @param serverUUID the unique id of the server
   */
  public PercolatorsManagerImpl(final BundleContext bundleContext, final String serverUUID) {
    this.bundleContext = bundleContext;
    this.serverUUID = serverUUID;
    openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
    eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);

    // Registrate event handlers for reacting on server uuid updated and user session removed events
    eventRegistration = new EventRegistration(bundleContext);
    // Handlers are active from construction on and stay registered until shutdownService removes
    // them.
    eventRegistration.forServerUuidUpdatedEvents(new ServerUuidUpdatedEventHandler());
    eventRegistration.forUserSessionRemovedEvents(new UserSessionRemovedEventHandler());
  }

  @Override
  public BundleContext getBundleContext() {
    return bundleContext;
  }

  @Override
  public void shutdownService() {
    LOGGER.info("shutdownService");

    // Unregistering first keeps the session-removed handler from calling deletePercolators, which
    // needs the trackers, once they have stopped.
    eventRegistration.unregisterAllEventHandler();
    BpcServicesTracker.stopAll(this);
  }

  @Override
  public boolean registerPercolator(final String sessionId, final String componentId, 
      final String customId, final OpenSearchService oss, final String index,
      final QueryBuilder queryBuilder) {
    LOGGER.info("registerPercolator "
        + "sessionId=..., componentId={}, customId={}, oss=..., index={}, "
        + "queryBuilder=...", 
        componentId, customId, index);
    final long startTimeCreatePercolator = System.currentTimeMillis();
    try {
      final ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
      // A null or unknown session yields false before OpenSearch is touched, so percolators are
      // stored only for sessions the session manager knows.
      if (sessionId == null || !clientSessionManager.existsSession(sessionId)) {
        LOGGER.warn("Could not create/update percolator due to unknown session id: {}", sessionId);
        return false;
      }
      // The server UUID is read once here; a later UUID update does not change this percolator
      // object.
      final Percolator percolator = new PercolatorImpl(index, serverUUID, 
          sessionId, componentId, customId);
      LOGGER.info("percolator: "+percolator);
      // The handler works on the caller's OpenSearch service, not on the tracked one.
      final PercolatorsOpenSearchHandler osHandler = new PercolatorsOpenSearchHandler(oss);
      return osHandler.registerPercolator(percolator, queryBuilder);
    } catch (ServiceNotFoundException ex) {
      LOGGER.error("Failed to register the query as a percolator.", ex);
      return false;
    } finally {
      // Runs on every path, including the early false return and the caught exception, so each
      // attempt logs its duration.
      LOGGER.info("Time to create/update the percolator: {} ms", 
          (System.currentTimeMillis()-startTimeCreatePercolator));
    }
  }

  @Override
  public void informClientsAboutReplicatedData(final OpenSearchService oss, final String index, 
      final PercolatorsProcessor percolatorsProcessor)
      throws ServiceNotFoundException, OpenSearchRelatedException {
    LOGGER.info("informClientsAboutReplicatedData oss=..., "
        + "index={}, percolatorsProcessor=...", 
        index);

    // A null service or processor makes the whole call a silent no-op.
    if (oss == null || percolatorsProcessor == null) {
      return;
    }

    // Refreshing first makes the documents just written visible to the searches and reads that
    // follow.
    oss.refreshIndices(index);
    // When the processor got too many IDs to match per percolator, a single summary with only the
    // index and counts goes to session id "ALL" instead of per-percolator messages; a JSON failure
    // is only logged.
    if (percolatorsProcessor.hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
      try {
        final Event event = new Event("de/solnotor/bpc/core/ReplicationService/dataLoaded", 
            MapUtil.mapOf("index", index,
                  "dataCount", percolatorsProcessor.getNumberOfNewAndUpdatedDatabaseIDs(),
                  "deletedIDs", percolatorsProcessor.getNumberOfDeletedDatabaseIDs()));

        eventManagerTracker.getService().fireEvent(
            "de/solnotor/os-bpc-plugin-send-percolator-hit-message", 
            MapUtil.mapOf(
                "sessionId", "ALL",
                "jsonMsg", EventUtil.eventAsJsonString(event)));
      } catch (JsonProcessingException ex) {
        LOGGER.error("Could not send the monitor/replication data by websocket.", ex);
      }
    } else {
      // For each percolator that matched, the map holds its new or updated IDs and its deleted
      // IDs; a null map is treated below as if no percolator matched.
      final Map<Percolator,PercolatorRelatedDatabaseIDs> percolatorsAndTheirRelatedDatabaseIDs 
          = percolatorsProcessor.getPercolatorsAndTheirRelatedDatabaseIDs();
      final Set<String> allUpdatedDatabaseIDs;
      // Copying keeps the set non-null and leaves the processor's own set untouched by the loop
      // below.
      if (percolatorsProcessor.getUpdatedDatabaseIDs() == null) {
        allUpdatedDatabaseIDs = new HashSet<>();
      } else {
        allUpdatedDatabaseIDs = new HashSet<>(percolatorsProcessor.getUpdatedDatabaseIDs());
      }
      final ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
      for (final Percolator existingPercolator : percolatorsProcessor.getAllPercolators()) {
        final String percolatorServerUUID = existingPercolator.getServerUUID();
        final String percolatorSessionId = existingPercolator.getSessionId();
        final String percolatorComponentId = existingPercolator.getComponentId();
        final String percolatorCustomId = existingPercolator.getCustomId();

        // Only percolators of this server are checked for a vanished session; those of other
        // servers are always notified. The deletion removes every valid percolator of that session
        // in this index, not just this one.
        if (serverUUID.equals(percolatorServerUUID) && 
            !clientSessionManager.existsSession(percolatorSessionId)) {
          // Delete the percolator with the own server uid and an unknown session id
          deletePercolators(oss, index, percolatorSessionId);
          continue;
        }
        
        final Set<String> newOrUpdatedDatabaseIDs;
        final Set<String> obsoleteDatabaseIDs = new HashSet<>();
        final Set<String> deletedDatabaseIDs;
        // Example: updated IDs {a, b, c} and a percolator that now matches {a}; b and c become its
        // obsolete IDs. A percolator missing from the map gets all of {a, b, c} as obsolete and
        // null new and deleted sets.
        if (percolatorsAndTheirRelatedDatabaseIDs != null && 
            percolatorsAndTheirRelatedDatabaseIDs.containsKey(existingPercolator)) {
          final PercolatorRelatedDatabaseIDs percolatorRelatedDatabaseIDs 
              = percolatorsAndTheirRelatedDatabaseIDs.get(existingPercolator);

          newOrUpdatedDatabaseIDs = percolatorRelatedDatabaseIDs.getNewOrUpdatedDatabaseIDs();
          for (final String updatedDatabaseID : allUpdatedDatabaseIDs) {
            if (!newOrUpdatedDatabaseIDs.contains(updatedDatabaseID)) {
              obsoleteDatabaseIDs.add(updatedDatabaseID);
            }
          }

          deletedDatabaseIDs = percolatorRelatedDatabaseIDs.getDeletedDatabaseIDs();
        } else {
          newOrUpdatedDatabaseIDs = null;
          obsoleteDatabaseIDs.addAll(allUpdatedDatabaseIDs);
          deletedDatabaseIDs = null;
        }

        // A message goes out only when at least one of the three sets has content, so a percolator
        // untouched by the change gets nothing.
        if ((newOrUpdatedDatabaseIDs != null && !newOrUpdatedDatabaseIDs.isEmpty()) || 
            (obsoleteDatabaseIDs != null && !obsoleteDatabaseIDs.isEmpty()) || 
            (deletedDatabaseIDs != null && !deletedDatabaseIDs.isEmpty())) {
          // The percolator's own server UUID and session id address the message, so it reaches the
          // session that registered the percolator.
          sendReplicatedDataByWebsocket(oss, index, 
              newOrUpdatedDatabaseIDs, obsoleteDatabaseIDs, deletedDatabaseIDs, 
              percolatorServerUUID, percolatorSessionId, 
              percolatorComponentId, percolatorCustomId);
        } else {
          LOGGER.info("No replicated data to send to the clients by websocket!");
        }
      }
    }
  }

  @Override
  public void informClientsAboutReplicatedData(final OpenSearchService oss, final String index, 
      final BulkResponse bulkResponse)
      throws ServiceNotFoundException, OpenSearchRelatedException {
    LOGGER.info("informClientsAboutReplicatedData oss=..., index={}, bulkResponse=...", index);

    // A null bulk response does nothing; an empty one still runs the full processing.
    if (bulkResponse == null) {
      return;
    }

    // Order matters: the processor must be filled from the response and processed before the
    // shared overload reads its results.
    final Set<Percolator> percolatorsFromIndex = getAllValidPercolatorsFromIndex(oss, index);
    final PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(
        oss, index, percolatorsFromIndex);
    // Unite the replicated data as IDs
    percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
    // Processes all received IDs
    percolatorsProcessor.process();
    informClientsAboutReplicatedData(oss, index, percolatorsProcessor);
  }

  @Override
  public void informClientsAboutSingleIndexData(final OpenSearchService oss, final String index, 
      final IndexResponse indexResponse)
      throws ServiceNotFoundException, OpenSearchRelatedException {
    LOGGER.info("informClientsAboutReplicatedData oss=..., index={}, indexResponse=...", index);

    // A null index response does nothing.
    if (indexResponse == null) {
      return;
    }

    // Same sequence as the bulk variant, but with the single document ID of the index response.
    final Set<Percolator> percolatorsFromIndex = getAllValidPercolatorsFromIndex(oss, index);
    final PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(
        oss, index, percolatorsFromIndex);
    // Unite the replicated data as IDs
    percolatorsProcessor.keepDatabaseIDFromIndexResponse(indexResponse);
    // Processes all received IDs
    percolatorsProcessor.process();
    informClientsAboutReplicatedData(oss, index, percolatorsProcessor);
  }

  @Override
  public void informClientsAboutDeletedData(final OpenSearchService oss, final String index,
      final Set<String> deletedIDs)
      throws ServiceNotFoundException, OpenSearchRelatedException {
    LOGGER.info("informClientsAboutDeletedData oss=..., index={}, deletedIDs=...", index);

    // A null or empty set does nothing; processForDeleted is used since only deleted IDs were
    // kept.
    if (deletedIDs != null && !deletedIDs.isEmpty()) {
      final Set<Percolator> percolatorsFromIndex = getAllValidPercolatorsFromIndex(oss, index);
      final PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(
          oss, index, percolatorsFromIndex);
      // Keep the deleted data as IDs
      percolatorsProcessor.keepDeletedDatabaseIDs(deletedIDs);
      // Processes all received IDs
      percolatorsProcessor.processForDeleted();
      informClientsAboutReplicatedData(oss, index, percolatorsProcessor);
    }
  }

  private void sendReplicatedDataByWebsocket(final OpenSearchService oss, 
      final String osIndex, 
      final Set<String> newOrUpdatedDatabaseIDs, 
      final Set<String> obsoleteDatabaseIDs, 
      final Set<String> deletedDatabaseIDs, 
      final String serverUUID, 
      final String sessionId, 
      final String componentId, 
      final String customId) {
    LOGGER.info("sendReplicatedDataByWebsocket "
        + "oss=..., osIndex={}, newOrUpdatedDatabaseIDs=..., obsoleteDatabaseIDs=..., "
        + "deletedDatabaseIDs=..., serverUUID={}, sessionId=..., componentId={}, customId={}", 
        osIndex, serverUUID, componentId, customId);

    try {
      final PercolatorsOpenSearchHandler osHandler = new PercolatorsOpenSearchHandler(oss);
      // A null or empty ID set returns an empty list without a request, so dataCount is 0; only
      // the number of fetched documents enters the event.
      final List<Object> dataList = osHandler.getContentOfNewOrUpdatedDatabaseIDs(
          osIndex, newOrUpdatedDatabaseIDs);

      // Null obsolete or deleted sets become empty sets, so both keys always appear in the JSON.
      final Event event = new Event(
          "de/solnotor/bpc/core/ReplicationService/dataLoaded", 
          MapUtil.mapOf("componentId", componentId,
                "customId", customId,
                "dataCount", dataList.size(),
                "obsoleteIDs", (obsoleteDatabaseIDs==null) ? new HashSet<>() : obsoleteDatabaseIDs,
                "deletedIDs", (deletedDatabaseIDs==null) ? new HashSet<>() : deletedDatabaseIDs));

      // Unlike the summary broadcast, this message targets one session on the given server, with
      // the dataLoaded event serialized inside it.
      eventManagerTracker.getService().fireEvent(
          "de/solnotor/os-bpc-plugin-send-percolator-hit-message", 
          MapUtil.mapOf(
            "serverUUID", serverUUID,
            "sessionId", sessionId,
            "jsonMsg", EventUtil.eventAsJsonString(event)));
    } catch (OpenSearchRelatedException ex) {
      // Failures are logged rather than thrown, so one failed message does not stop the caller's
      // loop over the remaining percolators.
      LOGGER.error("Failed to send the monitor/replication data by websocket "
          + "due to an OpenSearch error.", ex);
    } catch (Exception ex) {
      LOGGER.error("Could not send the monitor/replication data by websocket.", ex);
    }
  }

  @Override
  public Set<Percolator> getPercolatorsFromIndices(final OpenSearchService oss, 
      final Set<String> indices) {
    LOGGER.info("getPercolatorsFromIndices oss=..., indices={}", indices);

    final Set<Percolator> result = new HashSet<>();

    // A null set yields an empty result; lookup failures per index are swallowed by the handler,
    // so such an index just adds nothing.
    if (indices == null) { 
      return result;
    }

    final PercolatorsOpenSearchHandler osHandler = new PercolatorsOpenSearchHandler(oss);

    for (final String index : indices) {
      result.addAll(osHandler.getPercolatorsFromIndex(index));
    }

    return result;
  }

  @Override
  public Set<Percolator> getAllValidPercolatorsFromIndex(final OpenSearchService oss, 
      final String index) {
    LOGGER.info("getAllValidPercolatorsFromIndex oss=..., index={}", index);

    final Set<Percolator> result = new HashSet<>();

    // Only percolators whose isValid is true are kept; the inform entry points use this as the
    // processor's input.
    final Set<Percolator> percolatorsFromIndex = getPercolatorsFromIndices(oss, SetUtil.setOf(index));
    for (final Percolator percolatorFromIndex : percolatorsFromIndex) {
      if (percolatorFromIndex.isValid()) {
        result.add(percolatorFromIndex);
      }
    }

    return result;
  }

  @Override
  public Set<String> getPercolatorRelatedIndexNames() throws 
      ServiceNotFoundException, OpenSearchRelatedException {
    LOGGER.info("getPercolatorRelatedIndexNames");

    final OpenSearchService oss = openSearchServiceTracker.getService();
    // The aliases of all indices are taken as the names that may hold percolators.
    return oss.getAliasesOfAllIndices();
  }

  @Override
  public void deletePercolators(final String sessionId) throws 
      ServiceNotFoundException, OpenSearchRelatedException {
    LOGGER.info("deletePercolators sessionId=...");
    
    // A null session does nothing; otherwise every alias is searched and cleaned in turn.
    if (sessionId == null) {
      return;
    }

    final OpenSearchService oss = openSearchServiceTracker.getService();
    final Set<String> indexNames = getPercolatorRelatedIndexNames();
    for (final String indexName : indexNames) {
      deletePercolators(oss, indexName, sessionId);
    }
  }

  private void deletePercolators(final OpenSearchService oss, 
      final String osIndex, 
      final String sessionId) throws OpenSearchRelatedException {
    LOGGER.info("deletePercolators oss=..., osIndex={}, sessionId=...", osIndex);
    
    // Any null argument makes this a no-op.
    if (oss == null || osIndex == null || sessionId == null) {
      return;
    }

    final Set<Percolator> percolators = getPercolatorsFromIndices(oss, SetUtil.setOf(osIndex));

    final Set<Percolator> toDelete = new HashSet<>();
    for (final Percolator percolator : percolators) {
      // Only valid percolators are deleted, and the session id is compared ignoring case.
      if (percolator.isValid() &&
          sessionId.equalsIgnoreCase(percolator.getSessionId())) {
        toDelete.add(percolator);
      }
    }

    deletePercolators(oss, toDelete);
  }

  @Override
  public void deletePercolators(final OpenSearchService oss, 
      final Set<Percolator> percolatorsToDelete) throws OpenSearchRelatedException {
    LOGGER.info("deletePercolators oss=..., percolatorsToDelete={}", percolatorsToDelete);

    // Null or empty input returns before a handler or request is created.
    if (oss == null || percolatorsToDelete == null || percolatorsToDelete.isEmpty()) {
      return;
    }

    final PercolatorsOpenSearchHandler osHandler = new PercolatorsOpenSearchHandler(oss);
    osHandler.deletePercolators(percolatorsToDelete);
  }

  private class ServerUuidUpdatedEventHandler extends AbstractEventHandler {

    @Override
    protected void processEvent(final Event event) {
      LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

      // Only a String under "new" replaces the UUID; anything else leaves the current one in
      // place.
      final Object newServerUuidObject = event.getProperty("new");
      if (newServerUuidObject instanceof String) {
        serverUUID = (String) newServerUuidObject;
      }
    }
  }

  private class UserSessionRemovedEventHandler extends AbstractEventHandler {

    @Override
    protected void processEvent(final Event event) {
      LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

      // Exceptions are caught here so a failing deletion does not propagate out of event delivery.
      final Object sessionIdObject = event.getProperty("SessionId");
      if (sessionIdObject instanceof String) {
        try {
          deletePercolators((String) sessionIdObject);
        } catch (Exception ex) {
          LOGGER.error("Failed to delete the percolators of a session id.", ex);
        }
      }
    }
  }
}
