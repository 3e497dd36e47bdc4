/*
 * Each public call first gets a fresh persistence handler from getPersistenceHandler, which
 * refuses the call in maintenance mode and makes sure the index exists, then reads or writes
 * through it. Writes fire their event only after the store returns, so a failed store throws and
 * fires nothing. The OpenSearch and configuration services are looked up on each call, and their
 * absence reaches the caller as a ServiceNotFoundException, while a missing event manager is only
 * logged. No state is kept between calls beyond the trackers.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Keeps the notifications in the "bpc-notification" index (created when missing) and fires an
 * event with the property {@value #NOTIFICATION_PROPERTY} for each notification added, updated or
 * deleted.
 */
public class NotificationManagerImpl implements NotificationManager, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(NotificationManagerImpl.class);

    public static final String NOTIFICATION_ADDED_TOPIC = "de/solnotor/bpc/core/notification/notificationAdded";
    public static final String NOTIFICATION_UPDATED_TOPIC = "de/solnotor/bpc/core/notification/notificationUpdated";
    public static final String NOTIFICATION_DELETED_TOPIC = "de/solnotor/bpc/core/notification/notificationDeleted";
    public static final String NOTIFICATION_PROPERTY = "notification";

    private final BundleContext bundleContext;
    /**
     * Each tracker is asked for its service on every call rather than once at construction.
     */
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public NotificationManagerImpl(BundleContext bundleContext) {
        LOGGER.info("NotificationManagerImpl bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Notification addNotification(Notification notification)
            throws MaintenanceModeEnabledException, NotificationException, ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("addNotification notification={}", notification);
        // The returned notification, not the argument, goes into the event, so listeners get the
        // stored version.
        Notification savedNotification = getPersistenceHandler().saveNotification(notification);
        fireEvent(NOTIFICATION_ADDED_TOPIC, savedNotification);
        return savedNotification;
    }

    @Override
    public Notification updateNotification(Notification notification)
            throws MaintenanceModeEnabledException, NotificationException, ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("updateNotification notification={}", notification);
        NotificationPersistenceHandler persistenceHandler = getPersistenceHandler();
        // Only an existing notification is updated; a missing one fails as not found.
        persistenceHandler.loadNotification(notification.getId());
        // A NotificationNotFoundException from the load above stops the call before this save and
        // the event.
        Notification savedNotification = persistenceHandler.saveNotification(notification);
        fireEvent(NOTIFICATION_UPDATED_TOPIC, savedNotification);
        return savedNotification;
    }

    @Override
    public Notification deleteNotificationById(String notificationId)
            throws MaintenanceModeEnabledException, NotificationException, ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("deleteNotificationById notificationId={}", notificationId);
        NotificationPersistenceHandler persistenceHandler = getPersistenceHandler();
        // Loaded before deleting so the event and the return value can carry its content; an
        // unknown ID throws here, before anything is deleted or fired.
        Notification notification = persistenceHandler.loadNotification(notificationId);
        persistenceHandler.deleteNotification(notificationId);
        // Fired only after the delete returned without an exception.
        fireEvent(NOTIFICATION_DELETED_TOPIC, notification);
        return notification;
    }

    @Override
    public Notification getNotification(String notificationId)
            throws MaintenanceModeEnabledException, NotificationException, ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("getNotification notificationId={}", notificationId);
        return getPersistenceHandler().loadNotification(notificationId);
    }

    @Override
    public Notifications getNotifications(UserSession userSession, Integer start, Integer limit)
            throws MaintenanceModeEnabledException, NotificationException, ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("getNotifications start={}, limit={}", start, limit);
        // start and limit go to the handler unchanged; the roles and organisations are copied into
        // ArrayLists for its list parameters, and the session must not be null.
        return getPersistenceHandler().loadNotifications(start, limit, userSession.getLoginName(),
                new ArrayList<>(userSession.getRoles()), new ArrayList<>(userSession.getOrganisations()));
    }

    /**
     * Refuses the call while the maintenance mode is enabled, then gives a persistence handler
     * whose index exists.
     */
    private NotificationPersistenceHandler getPersistenceHandler()
            throws MaintenanceModeEnabledException, NotificationException, ServiceNotFoundException {
        // Checked before the handler is built, so no index is created and OpenSearch is not
        // touched during maintenance; a missing configuration service throws
        // ServiceNotFoundException here.
        if (coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }
        // A new handler per call, bound to the OpenSearchService the tracker gives right now.
        NotificationPersistenceHandler persistenceHandler = new NotificationPersistenceHandler(openSearchServiceTracker.getService());
        // Runs on every call, reads included, so even getNotification creates the index when it is
        // missing.
        persistenceHandler.createBpcNotificationIndexIfMissing();
        return persistenceHandler;
    }

    private void fireEvent(String topic, Notification notification) {
        try {
            eventManagerTracker.getService().fireEvent(topic, NOTIFICATION_PROPERTY, notification);
        } catch (ServiceNotFoundException ex) {
            // Only logged because the notification is already stored; the caller still gets its
            // result.
            LOGGER.error("Failed to fire the event '{}'.", topic, ex);
        }
    }
}
