/*
 * Checks that MaskPasswords hides a top-level password setting and also a password nested in a map
 * inside a "json" setting, while leaving other values alone. It then checks that unmaskPasswords
 * puts the hidden values back from the stored settings but keeps a password the client changed.
 */
package de.solnotor.bpc.core.resource.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MaskPasswordsTest {

    @Test
    void maskedPasswordsComeBackUnchangedAndNewOnesAreKept() {
        MaskPasswords maskPasswords = new MaskPasswords();
        // The connection map sits in a list inside a "json" setting, so masking must look into
        // nested maps, not only at settings of type "password".
        Map<String, Object> connection = new HashMap<>(Map.of("url", "http://127.0.0.1", "password", "inner-secret"));
        List<Setting> stored = List.of(
                new SimpleSettingImpl("secret", "dbPassword", "password", "m", null, null),
                new SimpleSettingImpl(List.of(connection), "connections", "json", "m", null, null));

        List<Setting> masked = maskPasswords.maskPasswords(stored);
        assertNotEquals("secret", masked.get(0).getValue());
        Map<?, ?> maskedConnection = (Map<?, ?>) ((List<?>) masked.get(1).getValue()).get(0);
        assertNotEquals("inner-secret", maskedConnection.get("password"));
        assertEquals("http://127.0.0.1", maskedConnection.get("url"));

        // The client sends the masked settings back, one password changed.
        List<Setting> returned = new ArrayList<>(masked);
        returned.set(0, new SimpleSettingImpl("changed", "dbPassword", "password", "m", null, null));
        // Works in place on returned, taking the original values from stored for anything still
        // masked; returned is therefore a mutable copy of masked.
        maskPasswords.unmaskPasswords(stored, returned);
        assertEquals("changed", returned.get(0).getValue());
        assertEquals("inner-secret", ((Map<?, ?>) ((List<?>) returned.get(1).getValue()).get(0)).get("password"));
    }
}
