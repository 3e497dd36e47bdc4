/*
 * Signs in as admin through the loggers endpoint and keeps the same Http object, so its session
 * cookie carries the later calls. With it the test sets a logger level, finds that level in the
 * full logger list, and expects an unknown level name to be rejected.
 */
package de.solnotor.bpc.core.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.Http;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LoggersEndpointTest {

    @Test
    void signInThenTheSessionCookieServesTheLoggersJobs() throws Exception {
        Http admin = new Http();
        HttpResponse<String> signIn = admin.signIn("loggers/levels/valid", "admin", "admin");
        assertEquals(200, signIn.statusCode());
        assertTrue(signIn.headers().firstValue("Set-Cookie").orElse("").startsWith("BPC_J_S="));
        assertTrue(signIn.body().contains("\"DEBUG\""));

        // The level goes in as lower-case "debug", and the list is expected to report it as
        // "DEBUG".
        assertEquals(200, admin.post("loggers/level", Http.form("logger", "de.solnotor.bpc.test", "level", "debug")).statusCode());
        HttpResponse<String> all = admin.get("loggers/all");
        assertEquals(200, all.statusCode());
        assertTrue(new ObjectMapper().readValue(all.body(), List.class).contains(Map.of("name", "de.solnotor.bpc.test", "level", "DEBUG")), all.body());

        // An unrecognised level name is expected to give 400.
        assertEquals(400, admin.post("loggers/level", Http.form("logger", "de.solnotor.bpc.test", "level", "loud")).statusCode());
    }
}
