/*
 * Keeps a websocket client connection to the os-bpc-plugin and relays messages both ways between
 * it and the local event system. Incoming text is parsed by WebsocketMessageFactory and handed, by
 * its exact runtime class, to a processor that fires a local event or pushes JSON to client
 * sessions. Local events on fixed topics are wrapped by handlers into websocket messages and sent
 * through the same socket. Each call to run creates a fresh socket, event registration and service
 * trackers, then blocks until the socket reports close or error; its finally block tears all of
 * them down. Connection state and errors are reported to the OpenSearchBpcPluginManager.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.BroadcastImpl;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupSnapshotInfoDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModuleDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageFactory;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobDeleteWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobScheduleWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupSnapshotCreatedInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ClearLookupJoinCachesOfReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexCreatedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexDeletedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexOperationWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfReplicationJobWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobRestartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobRestartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerLoadedModulesWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerStateInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.TailsyncManualStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.TailsyncManualStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.WebsocketMessageForFrontendSession;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * The run method blocks its calling thread until the connection ends, so it needs a thread of its
 * own; calling it again after it returns opens a new connection with new handlers.
 */
public class OpenSearchBpcPluginListener implements Runnable {
	    
	private final static Logger LOGGER = LogManager.getLogger(OpenSearchBpcPluginListener.class);
	
	public static final String RETRY_INTERVAL_IN_SECONDS_PROPERTY_NAME = "de.solnotor.bpc.core.os-bpc-plugin.retryInterval";
	public static final int RETRY_INTERVAL_IN_SECONDS_DEFAULT_VALUE = 5;
	
	/**
	 * Used for every EventRegistration built in run; the trackers below are reassigned on each run
	 * and read by the inner processors and handlers.
	 */
	private final BundleContext bundleContext;
	private BpcServicesTracker<EventManager> eventManagerTracker;
	private BpcServicesTracker<ModuleManager> moduleManagerTracker;
	private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
	private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
	
	private final OpenSearchBpcPluginManager openSearchBpcPluginManager;
	/**
	 * Null whenever no run is active or after a successful stop; run assigns it before connecting
	 * and its finally block sets it back to null.
	 */
	private WebSocketClient websocketClient = null;
	/**
	 * Replaced on each run. OpenSearchPluginConnectedEventHandler adds more handlers to this same
	 * instance later, so one unregister call removes those as well.
	 */
	private EventRegistration eventRegistration = null;
	
	public OpenSearchBpcPluginListener(BundleContext bundleContext, OpenSearchBpcPluginManager openSearchBpcPluginManager) {
		this.bundleContext = bundleContext;
		this.openSearchBpcPluginManager = openSearchBpcPluginManager;
	}
	
	/**
	 * Can be called from another thread while run is blocked; the field is cleared only when stop
	 * succeeds, and run's finally checks for null before stopping the client again.
	 */
	public void destroy() {
		LOGGER.info("destroy");
		
		if(this.eventRegistration != null) {
			this.eventRegistration.unregisterAllEventHandler();
		}
		
		if(this.websocketClient != null) {
			try {
				this.websocketClient.stop();
				this.websocketClient = null;
			}
			catch(Exception e) {
				LOGGER.warn("Could not stop the websocket connection", e);
			}
		}
	}
	
	/**
	 * Each call wires a new socket to the local event topics, opens the connection and waits on
	 * the socket's latch. Every exit path, including the early returns from the catch blocks, goes
	 * through the finally block, which unregisters the handlers, stops the client and passes this
	 * listener to BpcServicesTracker.stopAll.
	 */
	@Override
	public void run() {	
		LOGGER.info("run");
		
		// Guards against two connections at once: a running client means a previous run is still
		// active, so this call returns without touching the existing socket.
		if(this.websocketClient != null) {
			if(this.websocketClient.isRunning()) {
				LOGGER.info("Nothing to do ... there is already a running websocket connection.");
				return;
			}
			else {
				LOGGER.warn("Should not happen ... previously used websocket client is in state: {}", this.websocketClient.getState());
				
				// If stopping the stale client fails, the field keeps the old instance and is
				// overwritten when a new client is created below.
				try {
					this.websocketClient.stop();
					this.websocketClient = null;
				}
				catch(Exception ex) {
					LOGGER.error("Failed to stop an old/previously used websocket client.", ex);
				}
			}
		}
		
		// The socket is created first because every handler registered below keeps a reference to
		// it and sends through it; it is not usable for sending until onConnect sets its remote
		// endpoint.
		final OpenSearchBpcPluginSocket socket = new OpenSearchBpcPluginSocket();
		
		// Handlers are registered before the connection exists; messages they try to send in that
		// window are dropped by the socket's null check on remote.
		this.eventRegistration = new EventRegistration(this.bundleContext);
        this.eventRegistration.forEventTopic("de/solnotor/os-bpc-plugin-send-broadcast-message-to-all", new SendBroadcastMessageToAllEventHandler(socket));
        this.eventRegistration.forEventTopic("de/solnotor/os-bpc-plugin-send-broadcast-message", new SendBroadcastMessageEventHandler(socket));
        this.eventRegistration.forEventTopic("de/solnotor/os-bpc-plugin-send-state-info-message", new SendStateInfoMessageEventHandler(socket));
        this.eventRegistration.forEventTopic("de/solnotor/os-bpc-plugin-send-percolator-hit-message", new SendPercolatorHitMessageEventHandler(socket));
        this.eventRegistration.forEventTopic("de/solnotor/os-bpc-plugin-send-replicationjob-stats-message", new SendReplicationJobStatsMessageEventHandler(socket));
        this.eventRegistration.forEventTopic("de/solnotor/os-bpc-plugin-send-backupjob-infos-message", new SendBackupJobInfosMessageEventHandler(socket));
        this.eventRegistration.forEventTopic("de/solnotor/os-bpc-plugin-send-backup-created-info-message", new SendBackupCreatedInfoMessageEventHandler(socket));
        // When the plugin websocket reports itself connected, this handler sends the list of
        // loaded modules and subscribes to module load and unload events.
        this.eventRegistration.forOpenSearchPluginWebsocketConnectedEvents(new OpenSearchPluginConnectedEventHandler(socket));
        
        // These topics report replication job state changes made locally; each handler answers the
        // plugin with an acknowledgement carrying the job id, server UUID and transaction id.
        this.eventRegistration.forEventTopic("de/solnotor/bpc/core/replication/job/state/stopped", new ReplicationJobStoppedEventHandler(socket));
        this.eventRegistration.forEventTopic("de/solnotor/bpc/core/replication/job/state/started", new ReplicationJobStartedEventHandler(socket));
        this.eventRegistration.forEventTopic("de/solnotor/bpc/core/replication/job/state/forcedStarted", new ReplicationJobForcedStartedEventHandler(socket));
        this.eventRegistration.forEventTopic("de/solnotor/bpc/core/replication/job/state/restarted", new ReplicationJobRestartedEventHandler(socket));
        this.eventRegistration.forEventTopic("de/solnotor/bpc/core/replication/tailsync/manuallyStarted", new TailsyncManualStartEventHandler(socket));
        
        LOGGER.info("Establishing Websocket connection");
        
		try {
			
			// The trackers are created anew on each run, after the event registration above, and
			// are passed as a group to BpcServicesTracker.stopAll through this listener in the
			// finally block.
			this.eventManagerTracker = new BpcServicesTracker<>(this.bundleContext, EventManager.class);
			this.moduleManagerTracker = new BpcServicesTracker<>(this.bundleContext, ModuleManager.class);
			this.clientSessionManagerTracker = new BpcServicesTracker<>(this.bundleContext, ClientSessionManager.class);
			this.openSearchServiceTracker = new BpcServicesTracker<>(this.bundleContext, OpenSearchService.class);
			this.errorResponseServiceTracker = new BpcServicesTracker<>(this.bundleContext, ErrorResponseService.class);
			
			// The client is started before the timeouts are set and before connect is called; the
			// connect timeout of 10000 ms is 10 seconds.
			this.websocketClient = new WebSocketClient();
			this.websocketClient.start();
			this.websocketClient.setConnectTimeout(10000);
			this.websocketClient.setMaxIdleTimeout(0);
			
			// A malformed URL throws here and ends up in the Throwable catch, which marks the
			// state as DISCONNECTED_DUE_TO_ERROR.
			final URI openSearchBpcPluginWebsocketURI = new URI(this.openSearchBpcPluginManager.getOpenSearchBpcPluginWebsocketUrl());
			final ClientUpgradeRequest request = new ClientUpgradeRequest();
			
			// The future returned by connect is not awaited; instead the thread waits on the
			// socket's latch, which only onClose or onError counts down.
			this.websocketClient.connect(socket, openSearchBpcPluginWebsocketURI, request);
			LOGGER.info("Connecting to : {}", openSearchBpcPluginWebsocketURI);
			// Blocks until the connection closes or fails; only then does run continue to the
			// finally block.
			socket.await();
			LOGGER.info("Websocket client stopped");
		}
		catch(InterruptedException ex) {
			LOGGER.info("The websocket connection has been interrupted. Maybe just the core bundle stopped.");
			this.openSearchBpcPluginManager.setWebsocketState(OpenSearchBpcPluginManager.WebsocketState.DISCONNECTED);
			return;
		}
		catch(Throwable t) {
			LOGGER.error("Could not establish the websocket connection", t);
			this.openSearchBpcPluginManager.addError("Could not establish the websocket connection.", t);
			this.openSearchBpcPluginManager.setWebsocketState(OpenSearchBpcPluginManager.WebsocketState.DISCONNECTED_DUE_TO_ERROR);
			return;
		}
		finally {
			this.eventRegistration.unregisterAllEventHandler();
			
			if(this.websocketClient != null) {
				try {
					this.websocketClient.stop();
				}
				catch(Exception e) {
					LOGGER.warn("Could not stop the websocket connection", e);
				}
				finally {
					this.websocketClient = null;	
				}
			}
			
			BpcServicesTracker.stopAll(this);
		}
	}
	
	/**
	 * Text messages are limited to 256 * 1024 = 262,144 by the annotation. Jetty calls the
	 * annotated methods below on its own threads, while the send methods are called on event
	 * handler threads.
	 */
	@WebSocket(maxTextMessageSize = 256*1024)
	public class OpenSearchBpcPluginSocket {
		
		/**
		 * Count of one: the first countDown from onClose or onError releases await, and any later
		 * countDown leaves the count at zero.
		 */
		private final CountDownLatch closeLatch = new CountDownLatch(1);
		/**
		 * Keyed by the exact message class; lookups use getClass, so a subclass of a registered
		 * type finds no processor. Filled once in the constructor and only read afterwards.
		 */
		private final Map<Class<? extends WebsocketMessage>, WebsocketMessageProcessor<? extends WebsocketMessage>> websocketMessageProcessors = new HashMap<>();
		
		private Session session;
		/**
		 * Volatile because it is written on Jetty threads in the callbacks and read on event
		 * handler threads in the send methods.
		 */
		private volatile RemoteEndpoint remote;
		
		public OpenSearchBpcPluginSocket() {
			this.initializeWebsocketMessageProcessors();
		}
		
		/**
		 * Returns true if close or error happened within the given duration and false on timeout.
		 */
		public boolean awaitClose(int duration, TimeUnit unit) throws InterruptedException {
			return this.closeLatch.await(duration, unit);
		}
		
		public void await() throws InterruptedException {
			this.closeLatch.await();
		}
		
		/**
		 * Stores the session and its remote endpoint, which enables sending, and then reports
		 * CONNECTED to the manager.
		 */
		@OnWebSocketConnect
	    public void onConnect(Session session) {
	        LOGGER.info("{}.onConnect: {}", this.getClass().getSimpleName(), session);
	        this.session = session;
	        this.remote = this.session.getRemote();
	        OpenSearchBpcPluginListener.this.openSearchBpcPluginManager.setWebsocketState(OpenSearchBpcPluginManager.WebsocketState.CONNECTED);
	    }
		
		/**
		 * Clears remote first so later sends are dropped, then releases the latch so run can
		 * return and clean up.
		 */
		@OnWebSocketClose
	    public void onClose(int statusCode, String reason) {
	        LOGGER.info("{}.onClose: {} - {}", this.getClass().getSimpleName(), statusCode, reason);
	        this.session = null;
	        this.remote = null;
	        this.closeLatch.countDown();
	        OpenSearchBpcPluginListener.this.openSearchBpcPluginManager.setWebsocketState(OpenSearchBpcPluginManager.WebsocketState.DISCONNECTED);
	    }
		
		/**
		 * Does the same as onClose, and also records the cause on the manager and sets
		 * DISCONNECTED_DUE_TO_ERROR instead of DISCONNECTED.
		 */
		@OnWebSocketError
	    public void onError(Throwable cause) {
	        LOGGER.error("{}.onError", this.getClass().getSimpleName(), cause);
	        this.session = null;
	        this.remote = null;
	        this.closeLatch.countDown();
	        
	        OpenSearchBpcPluginListener.this.openSearchBpcPluginManager.addError("Closing websocket session due to received transport error.", cause);
	        OpenSearchBpcPluginListener.this.openSearchBpcPluginManager.setWebsocketState(OpenSearchBpcPluginManager.WebsocketState.DISCONNECTED_DUE_TO_ERROR);
	    }
		
		/**
		 * Each key must be paired with a processor for that same message type, because onMessage
		 * casts the looked-up processor to accept the message it has.
		 */
		private void initializeWebsocketMessageProcessors() {
			LOGGER.info("{}.initializeWebsocketMessageProcessors", this.getClass().getSimpleName());
			
			this.websocketMessageProcessors.put(WebsocketMessageForFrontendSession.class, new WebsocketMessageForFrontendSessionProcessor());
			this.websocketMessageProcessors.put(BroadcastWebsocketMessage.class, new BroadcastWebsocketMessageProcessor());
			this.websocketMessageProcessors.put(IndexOperationWebsocketMessage.class, new IndexOperationWebsocketMessageProcessor());
			this.websocketMessageProcessors.put(IndexDeletedWebsocketMessage.class, new IndexDeletedWebsocketMessageProcessor());
			this.websocketMessageProcessors.put(IndexCreatedWebsocketMessage.class, new IndexCreatedWebsocketMessageProcessor());
			// The string is the property name under which the message is placed in the
			// "de/solnotor/os-bpc-plugin" event. Listeners of that topic tell the actions apart by
			// this name.
			this.websocketMessageProcessors.put(SetAsMasterServerWebsocketMessage.class, new SimpleEventFiringWebsocketMessageProcessor<>("SetAsMasterServer"));
			
			// Replication and backup job requests all go to the same topic; only the property name
			// below differs, so each name must stay unique across these entries.
			this.websocketMessageProcessors.put(ReplicationJobStopActionWebsocketMessage.class, new SimpleEventFiringWebsocketMessageProcessor<>("StopReplicationJobAction"));
			this.websocketMessageProcessors.put(ReplicationJobStartActionWebsocketMessage.class, new SimpleEventFiringWebsocketMessageProcessor<>("StartReplicationJobAction"));
			this.websocketMessageProcessors.put(ReplicationJobForcedStartWebsocketMessage.class, new SimpleEventFiringWebsocketMessageProcessor<>("ForcedStartOfReplicationJobAction"));
			this.websocketMessageProcessors.put(ReplicationJobRestartWebsocketMessage.class, new SimpleEventFiringWebsocketMessageProcessor<>("RestartOfReplicationJobAction"));
			this.websocketMessageProcessors.put(RefreshLookupJoinsOfReplicationJobWebsocketMessage.class, new SimpleEventFiringWebsocketMessageProcessor<>("RefreshLookupJoinsOfReplicationJobAction"));
			this.websocketMessageProcessors.put(RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage.class, new SimpleEventFiringWebsocketMessageProcessor<>("RefreshLookupJoinsOfAllReplicationJobsAction"));
			this.websocketMessageProcessors.put(TailsyncManualStartWebsocketMessage.class, new SimpleEventFiringWebsocketMessageProcessor<>("ManualStartOfTailsyncAction"));
			this.websocketMessageProcessors.put(ClearLookupJoinCachesOfReplicationJobsWebsocketMessage.class, new SimpleEventFiringWebsocketMessageProcessor<>("ClearLookupJoinCachesOfReplicationJobsAction"));
			this.websocketMessageProcessors.put(ReplicationJobStatsRequestWebsocketMessage.class, new SimpleEventFiringWebsocketMessageProcessor<>("GetReplicationJobStatsAction"));
			this.websocketMessageProcessors.put(BackupJobInfosRequestWebsocketMessage.class, new SimpleEventFiringWebsocketMessageProcessor<>("GetBackupJobInfosAction"));
			this.websocketMessageProcessors.put(BackupJobDeleteWebsocketMessage.class, new SimpleEventFiringWebsocketMessageProcessor<>("DeleteBackupJobAction"));
			this.websocketMessageProcessors.put(BackupJobStartWebsocketMessage.class, new SimpleEventFiringWebsocketMessageProcessor<>("StartBackupJobAction"));
			this.websocketMessageProcessors.put(BackupJobScheduleWebsocketMessage.class, new SimpleEventFiringWebsocketMessageProcessor<>("ScheduleBackupJobAction"));
		}
		
		/**
		 * Any failure, including parse errors and exceptions thrown by a processor, is caught and
		 * logged here, so a bad message never reaches Jetty and the connection stays open.
		 */
		@OnWebSocketMessage
        public void onMessage(String msg) {
			LOGGER.info("{}.onMessage msg=...", this.getClass().getSimpleName());
			
			try {
				final WebsocketMessage websocketMessage = WebsocketMessageFactory.create(msg);
				// A null from the factory ends processing without any log entry.
				if(websocketMessage == null) {
					return;
				}
				
				// The cast holds only because initializeWebsocketMessageProcessors pairs every
				// class key with a processor of that same type.
				@SuppressWarnings("unchecked")
				final WebsocketMessageProcessor<WebsocketMessage> websocketMessageProcessor = (WebsocketMessageProcessor<WebsocketMessage>)this.websocketMessageProcessors.get(websocketMessage.getClass());
				if(websocketMessageProcessor != null) {
					websocketMessageProcessor.process(websocketMessage);
				}
				else {
					LOGGER.error("{}.onMessage: Could not find a WebsocketMessageProcessor for class {}", this.getClass().getSimpleName(), websocketMessage.getClass());
				}
			}
			catch(Throwable t) {
				LOGGER.error("{}.onMessage: Failed to process the received websocket message from the os-bpc-plugin.",this.getClass().getSimpleName(), t);
			}
		}
		
		/**
		 * Blocks the calling event handler thread until the send completes or 15 seconds pass. No
		 * error is thrown to the caller; every failure is logged and the message is lost.
		 */
		private void sendWebsocketMessageSync(WebsocketMessage websocketMessage) {
			LOGGER.info("{}.sendWebsocketMessageSync websocketMessage=...", this.getClass().getSimpleName());
			
			// Messages are dropped, not queued, while the socket is not connected. remote is read
			// once, since onClose may clear the field on a Jetty thread meanwhile.
			final RemoteEndpoint remote = this.remote;
			if(remote == null) { 
				LOGGER.warn("{}.sendWebsocketMessageSync: Cannot send message, because the websocket is not yet connected.", this.getClass().getSimpleName());
				return;
			}
	        
	        String msg;
			Future<Void> fut = null;
			
 			try {
	            // The message is serialized before sending; a serialization failure ends the
	            // method without contacting the remote.
	            msg = websocketMessage.getMessageToSend();
	        }
	        catch(WebsocketMessageException ex) {
	        	LOGGER.error("{}.sendWebsocketMessageSync : Failed to get the message to send.",this.getClass().getSimpleName(), ex);
	            return;
			}
			
			try {
	            fut = remote.sendStringByFuture(msg);
	            fut.get(15, TimeUnit.SECONDS); // wait for send to complete.
	        }
	        catch(ExecutionException | InterruptedException ex) {
	        	LOGGER.error("{}.sendWebsocketMessageSync : Could not send the websocket message: {}",this.getClass().getSimpleName(), msg, ex);
	        	// The interrupt flag is set again after logging so callers further up can still
	        	// see that the thread was interrupted.
	        	if(ex instanceof InterruptedException) {
	        		Thread.currentThread().interrupt();
	        	}
			}
			catch(TimeoutException ex) {
				LOGGER.error("{}.sendWebsocketMessageSync : Timeout (15 seconds) while sending the websocket message: {}",this.getClass().getSimpleName(), msg, ex);
				if(fut != null) {
					// On timeout the pending send is cancelled so the message is not delivered
					// late after the caller has moved on.
					fut.cancel(true);  // cancel the send
				}
            }
	    }
		
		/**
		 * Same null check and serialization as the sync variant, but it returns right after
		 * handing the text to Jetty.
		 */
		private void sendWebsocketMessageAsync(WebsocketMessage websocketMessage) {
			LOGGER.info("{}.sendWebsocketMessageAsync websocketMessage=...", this.getClass().getSimpleName());
			
			final RemoteEndpoint remote = this.remote;
			if(remote == null) { 
				LOGGER.warn("{}.sendWebsocketMessageAsync: Cannot send message, because the websocket is not yet connected.", this.getClass().getSimpleName());
				return;
			}
	        
	        String msg;
			
 			try {
	            msg = websocketMessage.getMessageToSend();
	        }
	        catch(WebsocketMessageException ex) {
	        	LOGGER.error("{}.sendWebsocketMessageAsync : Failed to get the message to send.",this.getClass().getSimpleName(), ex);
	            return;
			}
	        
	        // The returned future is ignored, so a failed or slow send is neither logged nor
	        // waited for.
	        remote.sendStringByFuture(msg);
	    }
	}
	
	/**
	 * One implementation per incoming message type; onMessage looks them up by the message's
	 * class.
	 */
	private interface WebsocketMessageProcessor<T extends WebsocketMessage> {
		public void process(T websocketMessage);
	}
	
	/**
	 * Forwards the incoming message unchanged as a local event on the topic
	 * "de/solnotor/os-bpc-plugin", with the message stored under eventPropertyName.
	 */
	private class SimpleEventFiringWebsocketMessageProcessor<T extends WebsocketMessage> implements WebsocketMessageProcessor<T> {
		
		/**
		 * Key under which the whole message object is stored in the event's properties.
		 */
		private final String eventPropertyName;
		
		public SimpleEventFiringWebsocketMessageProcessor(String eventPropertyName) {
			this.eventPropertyName = eventPropertyName;
		}
		
		@Override
		public void process(T websocketMessage) {
			LOGGER.info("{}.process websocketMessage=... ({})", this.getClass().getSimpleName(), this.eventPropertyName);
			
			try {
				// getService throws ServiceNotFoundException when no EventManager is available;
				// the message is then dropped after the error is recorded.
				OpenSearchBpcPluginListener.this.eventManagerTracker.getService().fireEvent("de/solnotor/os-bpc-plugin", this.eventPropertyName, websocketMessage);
			}
			catch(ServiceNotFoundException ex) {
				LOGGER.error("{}: Failed to fire the received websocket message as os-bpc-plugin event with the property name '{}'.",this.getClass().getSimpleName(), this.eventPropertyName, ex);
				OpenSearchBpcPluginListener.this.openSearchBpcPluginManager.addError("Failed to get the EventManager service", ex);
			}
		}
	}
	
	/**
	 * Delivers the embedded JSON to browser client sessions through the ClientSessionManager.
	 */
	private class WebsocketMessageForFrontendSessionProcessor implements WebsocketMessageProcessor<WebsocketMessageForFrontendSession> {
		@Override
		public void process(WebsocketMessageForFrontendSession websocketMessage) {
			LOGGER.info("{}.process websocketMessage=...", this.getClass().getSimpleName());
			
			try {
				String sessionId = websocketMessage.getSessionId();
				String json = websocketMessage.getMessage();
				
				var clientSessionManager = OpenSearchBpcPluginListener.this.clientSessionManagerTracker.getService();
				
				// The comparison ignores case, so "ALL", "all" and "All" all broadcast to every
				// session; any other value is used as a single session id. A null session id
				// throws here and is caught in onMessage.
				if(sessionId.equalsIgnoreCase("ALL")) {
					clientSessionManager.broadcastMessage(json);
				}
				else {
					clientSessionManager.sendByWebsocket(sessionId, json);
				}
			}
			catch(ServiceNotFoundException ex) {
				LOGGER.error("{}: Failed to process the WebSocket message due to missing service.",this.getClass().getSimpleName(), ex);
				OpenSearchBpcPluginListener.this.openSearchBpcPluginManager.addError("Failed to get the ClientSessionManager service", ex);
			}
		}
	}
	
	/**
	 * ClientEvent broadcasts become local client events on a derived topic; any other broadcast
	 * type is forwarded whole under the property name "BroadcastMessage".
	 */
	private class BroadcastWebsocketMessageProcessor implements WebsocketMessageProcessor<BroadcastWebsocketMessage> {
		@Override
		public void process(BroadcastWebsocketMessage websocketMessage) {
			LOGGER.info("{}.process websocketMessage=...", this.getClass().getSimpleName());
			
			try {
				if(websocketMessage.isType(BroadcastImpl.BroadcastType.ClientEvent.name())) {
					var eventData = websocketMessage.getData();
					// The topic is "de/solnotor/bpc/client/" plus the "event" entry of the data.
					// For example, an event value of "reload" gives the topic
					// "de/solnotor/bpc/client/reload", with the "data" entry as the property value.
					OpenSearchBpcPluginListener.this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/client/" + eventData.get("event"), "data", eventData.get("data"));
				}
				else {
					OpenSearchBpcPluginListener.this.eventManagerTracker.getService().fireEvent("de/solnotor/os-bpc-plugin", "BroadcastMessage", websocketMessage);
				}
			}
			catch(ServiceNotFoundException ex) {
				LOGGER.error("{}: Failed to process the WebSocket message due to missing service.",this.getClass().getSimpleName(), ex);
				OpenSearchBpcPluginListener.this.openSearchBpcPluginManager.addError("Failed to get the EventManager service", ex);
			}
		}
	}
	
	/**
	 * Fires only the IndexOperationDTO taken from the message, not the message itself.
	 */
	private class IndexOperationWebsocketMessageProcessor implements WebsocketMessageProcessor<IndexOperationWebsocketMessage> {
		@Override
		public void process(IndexOperationWebsocketMessage websocketMessage) {
			LOGGER.info("{}.process websocketMessage=...", this.getClass().getSimpleName());
			
			try {
				IndexOperationDTO indexOperation = websocketMessage.getIndexOperation();
				
				// A message without an index operation produces no event.
				if(indexOperation != null) {
					OpenSearchBpcPluginListener.this.eventManagerTracker.getService().fireEvent("de/solnotor/os-bpc-plugin", "IndexOperation", indexOperation);
				}
			}
			catch(ServiceNotFoundException ex) {
				LOGGER.error("{}: Failed to process the WebSocket message due to missing service.",this.getClass().getSimpleName(), ex);
				OpenSearchBpcPluginListener.this.openSearchBpcPluginManager.addError("Failed to get the EventManager service", ex);
			}
		}
	}
	
	/**
	 * Fires an event carrying both the index name and the alias that OpenSearchService derives
	 * from it.
	 */
	private class IndexDeletedWebsocketMessageProcessor implements WebsocketMessageProcessor<IndexDeletedWebsocketMessage> {
		@Override
		public void process(IndexDeletedWebsocketMessage websocketMessage) {
			LOGGER.info("{}.process websocketMessage=...", this.getClass().getSimpleName());
			
			try {
				String index = websocketMessage.getIndexName();
				
				// Null names and lock indices are skipped: for example "orders_creation_lock"
				// fires nothing, while "orders" fires an event with index "orders" and its alias.
				if(index != null && !index.endsWith("_creation_lock")) {
					String aliasOfBpcIndex = OpenSearchBpcPluginListener.this.openSearchServiceTracker.getService().aliasFromBpcIndexName(index);
					OpenSearchBpcPluginListener.this.eventManagerTracker.getService().fireEvent("de/solnotor/os-bpc-plugin", "IndexDeleted", MapUtil.mapOf("index", index, "aliasOfBpcIndex", aliasOfBpcIndex));
				}
			}
			catch(ServiceNotFoundException ex) {
				LOGGER.error("{}: Failed to process the WebSocket message due to missing service.",this.getClass().getSimpleName(), ex);
				OpenSearchBpcPluginListener.this.openSearchBpcPluginManager.addError("Failed to get the EventManager service", ex);
			}
		}
	}
	
	/**
	 * Registered so these messages do not hit the "no processor" error in onMessage; it only logs
	 * the message.
	 */
	private class IndexCreatedWebsocketMessageProcessor implements WebsocketMessageProcessor<IndexCreatedWebsocketMessage> {
		@Override
		public void process(IndexCreatedWebsocketMessage websocketMessage) {
			LOGGER.info("{}.process websocketMessage=...", this.getClass().getSimpleName());
		}
	}
	
	/**
	 * Base for the local event handlers that send to the plugin; each holds the socket of the run
	 * that created it, so after that connection closes its sends are dropped.
	 */
	private abstract class AbstractPluginRelatedEventHandler extends AbstractEventHandler {
		
		protected final OpenSearchBpcPluginSocket socket;
		
		protected AbstractPluginRelatedEventHandler(OpenSearchBpcPluginSocket socket) {
			this.socket = socket;
		}
		
		protected void sendWebsocketMessageSync(WebsocketMessage websocketMessage) {
			this.socket.sendWebsocketMessageSync(websocketMessage);
		}
		
		protected void sendWebsocketMessageAsync(WebsocketMessage websocketMessage) {
			this.socket.sendWebsocketMessageAsync(websocketMessage);
		}
	}
	
	/**
	 * Handles the send-to-all topic: a BroadcastWebsocketMessage in the "msg" property is wrapped
	 * so it goes to all receivers and is sent synchronously.
	 */
	private class SendBroadcastMessageToAllEventHandler extends AbstractPluginRelatedEventHandler {
		
		public SendBroadcastMessageToAllEventHandler(OpenSearchBpcPluginSocket socket) {
			super(socket);
		}
		
		@Override
		protected void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			
			Object msgObject = event.getProperty("msg");
			// A missing "msg" property, or one of another type, is ignored without logging.
			if(msgObject instanceof BroadcastWebsocketMessage) {
				
				BroadcastWebsocketMessage broadcastWebsocketMessage = (BroadcastWebsocketMessage) msgObject;
				
				try {
					WebsocketMessage broadcastToAllWebsocketMessage = new BroadcastToAllWebsocketMessage(broadcastWebsocketMessage);
					this.sendWebsocketMessageSync(broadcastToAllWebsocketMessage);
				}
				catch(WebsocketMessageException ex) {
					LOGGER.error("{}.processEvent : Failed to send a broadcast to all websocket message.",this.getClass().getSimpleName(), ex);
		            return;
		        }
			}
		}
	}
	
	/**
	 * Same as the send-to-all handler, but the wrapper excludes the sender from the receivers.
	 */
	private class SendBroadcastMessageEventHandler extends AbstractPluginRelatedEventHandler {
		
		public SendBroadcastMessageEventHandler(OpenSearchBpcPluginSocket socket) {
			super(socket);
		}
		
		@Override
		protected void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			
			Object msgObject = event.getProperty("msg");
			if(msgObject instanceof BroadcastWebsocketMessage) {
				
				BroadcastWebsocketMessage broadcastWebsocketMessage = (BroadcastWebsocketMessage) msgObject;
				
				try {
					WebsocketMessage broadcastToAllExceptSenderWebsocketMessage = new BroadcastToAllExceptSenderWebsocketMessage(broadcastWebsocketMessage);
					this.sendWebsocketMessageSync(broadcastToAllExceptSenderWebsocketMessage);
				}
				catch(WebsocketMessageException ex) {
					LOGGER.error("{}.processEvent : Failed to send a broadcast websocket message.",this.getClass().getSimpleName(), ex);
		            return;
		        }
			}
		}
	}
	
	/**
	 * Sends a ServerStateInfoDTO from the "msg" property synchronously; other property values are
	 * ignored.
	 */
	private class SendStateInfoMessageEventHandler extends AbstractPluginRelatedEventHandler {
		
		public SendStateInfoMessageEventHandler(OpenSearchBpcPluginSocket socket) {
			super(socket);
		}
		
		@Override
		protected void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			
			Object msgObject = event.getProperty("msg");
			if(msgObject instanceof ServerStateInfoDTO) {
				
				ServerStateInfoDTO serverStateInfoDTO = (ServerStateInfoDTO) msgObject;
				WebsocketMessage serverStateInfoWebsocketMessage = new ServerStateInfoWebsocketMessage(serverStateInfoDTO);
				this.sendWebsocketMessageSync(serverStateInfoWebsocketMessage);
			}
		}
	}
	
	/**
	 * Sends the full list of loaded modules on each load or unload event, not only the module that
	 * changed.
	 */
	private class LoadedModulesChangedEventHandler extends AbstractPluginRelatedEventHandler {
		
		public LoadedModulesChangedEventHandler(OpenSearchBpcPluginSocket socket) {
			super(socket);
		}
		
		@Override
		protected void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			
			try {
				this.sendWebsocketMessageSync(OpenSearchBpcPluginListener.this.createServerLoadedModulesWebsocketMessage());
			}
			catch(ServiceNotFoundException ex) {
				LOGGER.warn("{}.processEvent : Failed to inform the os-bpc-plugin about my loaded modules.",this.getClass().getSimpleName(), ex);
			}
		}
	}
	
	/**
	 * Runs when the plugin websocket is reported connected: first sends the module list, then
	 * registers load and unload handlers on this run's event registration.
	 */
	private class OpenSearchPluginConnectedEventHandler extends AbstractPluginRelatedEventHandler {
		
		public OpenSearchPluginConnectedEventHandler(OpenSearchBpcPluginSocket socket) {
			super(socket);
		}
		
		@Override
		protected void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			
			try {
				// If the ModuleManager is missing, the exception skips both registrations below,
				// so later module changes are not reported for this connection.
				this.sendWebsocketMessageSync(OpenSearchBpcPluginListener.this.createServerLoadedModulesWebsocketMessage());
				
				OpenSearchBpcPluginListener.this.eventRegistration.forAnyBackendModuleLoadedEvents(new LoadedModulesChangedEventHandler(this.socket));
				OpenSearchBpcPluginListener.this.eventRegistration.forAnyBackendModuleUnloadedEvents(new LoadedModulesChangedEventHandler(this.socket));
			}
			catch(ServiceNotFoundException ex) {
				LOGGER.warn("{}.processEvent : Failed to inform the os-bpc-plugin about my loaded modules.",this.getClass().getSimpleName(), ex);
			}
		}
	}
	
	/**
	 * Builds one LoadedModuleDTO per loaded module from its id and the version string of its
	 * bundle; throws ServiceNotFoundException when no ModuleManager is tracked.
	 */
	private WebsocketMessage createServerLoadedModulesWebsocketMessage() throws ServiceNotFoundException {
		
		ModuleManager moduleManager = this.moduleManagerTracker.getService();
		
		LoadedModulesDTO serverLoadedModules = new LoadedModulesDTO();
		for(de.solnotor.bpc.api.Module module : moduleManager.getLoadedModules().values()) {
			serverLoadedModules.addLoadedModule(new LoadedModuleDTO(module.getModuleId(), module.getModuleBundle().getVersion().toString()));
		}
		
		return new ServerLoadedModulesWebsocketMessage(serverLoadedModules);
	}
	
	/**
	 * Forwards a percolator hit to a frontend session on one server or on all servers.
	 */
	private class SendPercolatorHitMessageEventHandler extends AbstractPluginRelatedEventHandler {
		
		public SendPercolatorHitMessageEventHandler(OpenSearchBpcPluginSocket socket) {
			super(socket);
		}
		
		@Override
		protected void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			
			try {
				String serverUUID = (String)event.getProperty("serverUUID");
				String sessionId = (String)event.getProperty("sessionId");
				String jsonMsg = (String)event.getProperty("jsonMsg");
				
				WebsocketMessage websocketMessage;
				// A non-empty serverUUID targets just that server; null or empty sends the message
				// to all. A property that is not a String throws ClassCastException, which is not
				// caught here.
				if(!StringUtil.isNullOrEmpty(serverUUID)) {
					websocketMessage = new BroadcastToWebsocketMessage(List.of(serverUUID), new WebsocketMessageForFrontendSession(sessionId, jsonMsg));
				}
				else {
					websocketMessage = new BroadcastToAllWebsocketMessage(new WebsocketMessageForFrontendSession(sessionId, jsonMsg));
				}
				
				this.sendWebsocketMessageSync(websocketMessage);
			}
			catch(WebsocketMessageException ex) {
				LOGGER.error("{}.processEvent : Failed not create the websocket message instances for the percolators hit message.",this.getClass().getSimpleName(), ex);
			}
		}
	}
	
	/**
	 * Replies to a stats request: the communicationId from the event is copied into the response,
	 * and the message is sent asynchronously.
	 */
	private class SendReplicationJobStatsMessageEventHandler extends AbstractPluginRelatedEventHandler {
		
		public SendReplicationJobStatsMessageEventHandler(OpenSearchBpcPluginSocket socket) {
			super(socket);
		}
		
		@Override
		protected void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			
			String communicationId = (String)event.getProperty("communicationId");
			
			Object msgObject = event.getProperty("replicationJobStats");
			// Stats of another type, or none, mean nothing is sent, even though a communicationId
			// was read.
			if(msgObject instanceof ReplicationJobsWithRuntimeStatsFromServerDTO) {
				
				ReplicationJobsWithRuntimeStatsFromServerDTO replicationJobsWithRuntimeStatsFromServerDTO = (ReplicationJobsWithRuntimeStatsFromServerDTO) msgObject;
				WebsocketMessage replicationJobResponseWebsocketMessage = new ReplicationJobStatsResponseWebsocketMessage(communicationId, replicationJobsWithRuntimeStatsFromServerDTO);
				this.sendWebsocketMessageAsync(replicationJobResponseWebsocketMessage);
			}
		}
	}
	
	/**
	 * Acknowledges a stopped replication job; missing event properties are passed on as null, and
	 * the send is asynchronous.
	 */
	private class ReplicationJobStoppedEventHandler extends AbstractPluginRelatedEventHandler {
		
		public ReplicationJobStoppedEventHandler(OpenSearchBpcPluginSocket socket) {
			super(socket);
		}
		
		@Override
		protected void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			
			String replicationJobId = (String)event.getProperty("replicationJobId");
			String serverUUID = (String)event.getProperty("serverUUID");
			String transactionId = (String)event.getProperty("transactionId");
			
			WebsocketMessage acknowledgementWebsocketMessage = new ReplicationJobStopAcknowledgementWebsocketMessage(replicationJobId, serverUUID, transactionId);
			this.sendWebsocketMessageAsync(acknowledgementWebsocketMessage);
		}
	}
	
	/**
	 * Acknowledges a started replication job with the same three properties as the stop case.
	 */
	private class ReplicationJobStartedEventHandler extends AbstractPluginRelatedEventHandler {
		
		public ReplicationJobStartedEventHandler(OpenSearchBpcPluginSocket socket) {
			super(socket);
		}
		
		@Override
		protected void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			
			String replicationJobId = (String)event.getProperty("replicationJobId");
			String serverUUID = (String)event.getProperty("serverUUID");
			String transactionId = (String)event.getProperty("transactionId");
			
			WebsocketMessage acknowledgementWebsocketMessage = new ReplicationJobStartAcknowledgementWebsocketMessage(replicationJobId, serverUUID, transactionId);
			this.sendWebsocketMessageAsync(acknowledgementWebsocketMessage);
		}
	}
	
	/**
	 * Acknowledges a forced start of a replication job with the same three properties.
	 */
	private class ReplicationJobForcedStartedEventHandler extends AbstractPluginRelatedEventHandler {
		
		public ReplicationJobForcedStartedEventHandler(OpenSearchBpcPluginSocket socket) {
			super(socket);
		}
		
		@Override
		protected void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			
			String replicationJobId = (String)event.getProperty("replicationJobId");
			String serverUUID = (String)event.getProperty("serverUUID");
			String transactionId = (String)event.getProperty("transactionId");
			
			WebsocketMessage acknowledgementWebsocketMessage = new ReplicationJobForcedStartAcknowledgementWebsocketMessage(replicationJobId, serverUUID, transactionId);
			this.sendWebsocketMessageAsync(acknowledgementWebsocketMessage);
		}
	}
	
	/**
	 * Acknowledges a replication job restart with the same three properties.
	 */
	private class ReplicationJobRestartedEventHandler extends AbstractPluginRelatedEventHandler {
		
		public ReplicationJobRestartedEventHandler(OpenSearchBpcPluginSocket socket) {
			super(socket);
		}
		
		@Override
		protected void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			
			String replicationJobId = (String)event.getProperty("replicationJobId");
			String serverUUID = (String)event.getProperty("serverUUID");
			String transactionId = (String)event.getProperty("transactionId");
			
			WebsocketMessage acknowledgementWebsocketMessage = new ReplicationJobRestartAcknowledgementWebsocketMessage(replicationJobId, serverUUID, transactionId);
			this.sendWebsocketMessageAsync(acknowledgementWebsocketMessage);
		}
	}
	
	/**
	 * Acknowledges a manually started tailsync with the same three properties.
	 */
	private class TailsyncManualStartEventHandler extends AbstractPluginRelatedEventHandler {
		
		public TailsyncManualStartEventHandler(OpenSearchBpcPluginSocket socket) {
			super(socket);
		}
		
		@Override
		protected void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			
			String replicationJobId = (String)event.getProperty("replicationJobId");
			String serverUUID = (String)event.getProperty("serverUUID");
			String transactionId = (String)event.getProperty("transactionId");
			
			WebsocketMessage acknowledgementWebsocketMessage = new TailsyncManualStartAcknowledgementWebsocketMessage(replicationJobId, serverUUID, transactionId);
			this.sendWebsocketMessageAsync(acknowledgementWebsocketMessage);
		}
	}
	
	/**
	 * Replies to a backup job infos request with the communicationId from the event.
	 */
	private class SendBackupJobInfosMessageEventHandler extends AbstractPluginRelatedEventHandler {
		
		public SendBackupJobInfosMessageEventHandler(OpenSearchBpcPluginSocket socket) {
			super(socket);
		}
		
		@Override
		protected void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			
			String communicationId = (String)event.getProperty("communicationId");
			Object msgObject = event.getProperty("backupJobInfos");
			
			// The property is cast without a type check: null passes through as null, while any
			// other type throws ClassCastException.
			WebsocketMessage backupJobInfosResponseWebsocketMessage = new BackupJobInfosResponseWebsocketMessage(communicationId, (BackupJobInfosDTO) msgObject);
			this.sendWebsocketMessageAsync(backupJobInfosResponseWebsocketMessage);
		}
	}
	
	/**
	 * Reports a created backup snapshot, or the error that prevented it, together with the
	 * communicationId from the event.
	 */
	private class SendBackupCreatedInfoMessageEventHandler extends AbstractPluginRelatedEventHandler {
		
		public SendBackupCreatedInfoMessageEventHandler(OpenSearchBpcPluginSocket socket) {
			super(socket);
		}
		
		@Override
		protected void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			
			String communicationId = (String)event.getProperty("communicationId");
			Object msgObject = event.getProperty("backupSnapshotInfo");
			
			Map<String,Object> exceptionAsResponseMap = this.exceptionAsResponseMap(event.getProperty("exception"));
			
			BackupSnapshotInfoDTO backupSnapshotInfoDTO;
			// An exception in the event takes precedence: when it can be turned into a map, the
			// snapshot info is built from that map and the "backupSnapshotInfo" property is
			// ignored.
			if(exceptionAsResponseMap != null) {
				backupSnapshotInfoDTO = BackupSnapshotInfoDTO.createForExceptionAsResponseMap(exceptionAsResponseMap);
			}
			else {
				backupSnapshotInfoDTO = (BackupSnapshotInfoDTO) msgObject;
			}
			
			WebsocketMessage backupSnapshotCreatedInfoWebsocketMessage = new BackupSnapshotCreatedInfoWebsocketMessage(communicationId, backupSnapshotInfoDTO);
			this.sendWebsocketMessageAsync(backupSnapshotCreatedInfoWebsocketMessage);
		}

		/**
		 * Returns null when the property is not an Exception or when the ErrorResponseService is
		 * missing; in both cases the caller falls back to the snapshot info property.
		 */
		private Map<String,Object> exceptionAsResponseMap(Object exceptionObject) {
		
			if(exceptionObject instanceof Exception) {
				Exception exception = (Exception)exceptionObject;
				
				try {
					var errorResponseService = OpenSearchBpcPluginListener.this.errorResponseServiceTracker.getService();
					// The JAX-RS Response is only needed to build the map, so try-with-resources
					// closes it once asMap has returned.
					try(Response responseForException = errorResponseService.responseForException(exception)) {
						return errorResponseService.asMap(responseForException);
					}
				}
				catch(ServiceNotFoundException ex) {
					LOGGER.error("{}.exceptionAsResponseMap: Failed to get the ErrorResponseService to serialize an exception to be sent to the os-bpc-plugin.",this.getClass().getSimpleName(), ex);
					return null;
				}
			}
			else {
				return null;
			}
		}
	}
}
