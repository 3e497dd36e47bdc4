/*
 * Exercises the notification REST endpoint through the Http test client as two signed-in users.
 * The first test takes one notification through create, read, update, list and delete as admin. In
 * between it checks that a second user can neither list, read nor delete it, and after deletion
 * that read and update both answer 404. The second test checks that a recipients type written in
 * mixed case still makes the notification visible to its recipient.
 */
package de.solnotor.bpc.core.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.Http;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class NotificationEndpointTest {

    @Test
    void createGetUpdateListDelete() throws Exception {
        Http admin = new Http();
        // Sign-in is asserted before any request, since every later status depends on who is
        // signed in.
        assertEquals(200, admin.signIn("loggers/levels/valid", "admin", "admin").statusCode());

        HttpResponse<String> created = admin.send("POST", "notification",
                "{\"id\":\"n-1\",\"subject\":\"Replication problem\",\"recipients\":[\"admin\"],\"recipientsType\":\"user\"}");
        // The response body is the failure message, so a rejected request shows the server's
        // reason.
        assertEquals(200, created.statusCode(), created.body());
        assertTrue(admin.get("notification/n-1").body().contains("Replication problem"));

        HttpResponse<String> updated = admin.send("PUT", "notification/n-1",
                "{\"subject\":\"Replication fixed\",\"recipients\":[\"admin\"],\"recipientsType\":\"user\"}");
        assertEquals(200, updated.statusCode(), updated.body());
        assertTrue(admin.get("notification").body().contains("Replication fixed"));

        // Addressed to admin alone, so another user neither sees nor gets it.
        Http user = new Http();
        assertEquals(200, user.signIn("notification", "user", "user").statusCode());
        // The list answer for the second user must not mention the ID at all.
        assertTrue(!user.get("notification").body().contains("n-1"));
        // Reading answers 404, as if the notification did not exist, while deleting it below
        // answers 403.
        assertEquals(404, user.get("notification/n-1").statusCode());
        assertEquals(403, user.send("DELETE", "notification/n-1", null).statusCode());

        assertEquals(200, admin.send("DELETE", "notification/n-1", null).statusCode());
        assertEquals(404, admin.get("notification/n-1").statusCode());
        // After deletion an update answers 404, so PUT does not create a missing notification.
        assertEquals(404, admin.send("PUT", "notification/n-1", "{\"subject\":\"x\",\"recipients\":[\"admin\"],\"recipientsType\":\"user\"}").statusCode());
    }

    @Test
    void recipientsTypeInMixedCaseReachesTheRecipients() throws Exception {
        Http admin = new Http();
        assertEquals(200, admin.signIn("loggers/levels/valid", "admin", "admin").statusCode());
        // The recipients type is capitalised here, unlike the lower-case form in the first test.
        HttpResponse<String> created = admin.send("POST", "notification",
                "{\"id\":\"n-2\",\"subject\":\"Mixed case\",\"recipients\":[\"admin\"],\"recipientsType\":\"User\"}");
        assertEquals(200, created.statusCode(), created.body());
        // Both the direct read and the list find the notification, so the mixed-case type was
        // matched to the recipient.
        assertEquals(200, admin.get("notification/n-2").statusCode());
        assertTrue(admin.get("notification").body().contains("Mixed case"));
        // Removes the notification so it does not remain in the running program.
        assertEquals(200, admin.send("DELETE", "notification/n-2", null).statusCode());
    }
}
