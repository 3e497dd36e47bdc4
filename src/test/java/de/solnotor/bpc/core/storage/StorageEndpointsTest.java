package de.solnotor.bpc.core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.Http;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StorageEndpointsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static String item(String name, String reader) {
        return "{\"name\":\"" + name + "\",\"value\":{\"n\":1},\"readRestriction\":{\"user\":\"" + reader + "\"},\"writeRestriction\":{\"user\":\"admin\"}}";
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        List<Map<String, Object>> items = (List<Map<String, Object>>) JSON.readValue(response.body(), Map.class).get("items");
        return items.stream().map(i -> (String) i.get("name")).toList();
    }

    @Test
    void itemsOfAStoreAreCreatedListedReadUpdatedAndDeleted() throws Exception {
        Http admin = new Http();
        assertEquals(200, admin.signIn("loggers/levels/valid", "admin", "admin").statusCode());
        String id = admin.send("POST", "storage/store/views", item("Beta view", "admin")).body().replace("\"", "");
        assertEquals(200, admin.send("POST", "storage/store/views/a1", item("Alpha view", "admin")).statusCode());
        assertEquals(200, admin.send("POST", "storage/store/views/g1", item("Gamma list", "admin")).statusCode());

        assertEquals(List.of("Alpha view", "Beta view", "Gamma list"), names(admin.get("storage/store/views?sort=" + enc("name|ASC"))));
        assertEquals(List.of("Beta view"), names(admin.get("storage/store/views?sort=" + enc("name|ASC") + "&start=1&limit=1")));
        assertEquals(List.of("Beta view", "Alpha view"), names(admin.get("storage/store/views?sort=" + enc("name|DESC") + "&filter="
                + enc("[{\"property\":\"name\",\"operator\":\"=*\",\"value\":\"view\"}]"))));
        assertEquals(List.of("Gamma list"), names(admin.get("storage/store/views?query=" + enc("name:gamma"))));

        assertEquals(200, admin.get("storage/store/views/" + id).statusCode());
        assertEquals(200, admin.send("POST", "storage/store/views/a1", item("Alpha renamed", "admin")).statusCode());
        assertEquals(List.of("Alpha renamed"), names(admin.get("storage/store/views?query=" + enc("name:alpha"))));

        // Only the reader of the restriction may read an item.
        Http user = new Http();
        assertEquals(200, user.signIn("storage/store/views", "user", "user").statusCode());
        assertEquals(List.of(), names(user.get("storage/store/views")));
        assertEquals(403, user.get("storage/store/views/a1").statusCode());

        assertEquals(200, admin.send("DELETE", "storage/store/views/a1", null).statusCode());
        assertEquals(404, admin.get("storage/store/views/a1").statusCode());
        assertEquals(406, admin.send("POST", "storage/store/views", "{\"name\":\"no value\"}").statusCode());
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
