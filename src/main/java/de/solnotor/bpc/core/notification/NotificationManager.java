package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

/**
 * Stores the notifications in the "bpc-notification" index and fires the events
 * "notificationAdded", "notificationUpdated" and "notificationDeleted". Every call is refused
 * with a {@link MaintenanceModeEnabledException} while the maintenance mode is enabled.
 */
public interface NotificationManager {

    /**
     * @return the stored notification with its current version
     */
    Notification addNotification(Notification notification)
            throws MaintenanceModeEnabledException, NotificationException, ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * Replaces the stored notification of the same ID.
     *
     * @return the stored notification with its current version
     * @throws NotificationNotFoundException if there is no notification with the ID
     */
    Notification updateNotification(Notification notification)
            throws MaintenanceModeEnabledException, NotificationException, ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * @return the deleted notification
     * @throws NotificationNotFoundException if there is no notification with the ID
     */
    Notification deleteNotificationById(String notificationId)
            throws MaintenanceModeEnabledException, NotificationException, ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * @throws NotificationNotFoundException if there is no notification with the ID
     */
    Notification getNotification(String notificationId)
            throws MaintenanceModeEnabledException, NotificationException, ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * @return one page of the notifications addressed to the user of the session, one of its roles
     * or one of its organisations, the newest first
     */
    Notifications getNotifications(UserSession userSession, Integer start, Integer limit)
            throws MaintenanceModeEnabledException, NotificationException, ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;
}
