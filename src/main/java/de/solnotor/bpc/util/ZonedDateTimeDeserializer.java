/*
 * Turns a JSON string into a ZonedDateTime with the ISO zoned format. Missing or empty text gives
 * null. Text that does not parse is handed to Jackson's handling of bad string values.
 */
package de.solnotor.bpc.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Reads ISO-8601 text with offset and optional zone id, e.g. "2024-05-01T12:30:00+02:00" or
 * "2024-05-01T12:30:00+02:00[Europe/Berlin]", as written by {@link ZonedDateTimeSerializer}.
 */
public class ZonedDateTimeDeserializer extends StdDeserializer<ZonedDateTime> {

    public ZonedDateTimeDeserializer() {
        super(ZonedDateTime.class);
    }

    @Override
    public ZonedDateTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String text = parser.getValueAsString();
        // An empty string yields null rather than a parse error.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return ZonedDateTime.parse(text, DateTimeFormatter.ISO_ZONED_DATE_TIME);
        } catch (DateTimeParseException ex) {
            // handleWeirdStringValue lets the context's registered problem handlers supply a
            // value; without one it throws a mapping exception that names the bad text.
            return (ZonedDateTime) context.handleWeirdStringValue(ZonedDateTime.class, text, ex.getMessage());
        }
    }
}
