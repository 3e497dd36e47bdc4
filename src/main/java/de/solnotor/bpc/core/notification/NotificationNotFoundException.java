package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when there is no notification with the requested ID, or the session may not see it.
 */
public class NotificationNotFoundException extends NotificationException {
    public NotificationNotFoundException(String notificationId) {
        // The ${id} placeholder names the "id" details entry, which carries the requested ID.
        super(CoreErrorCode.NOTIFICATION_NOT_FOUND, "Notification '${id}' not found.", MapUtil.mapOf("id", notificationId));
    }
}
