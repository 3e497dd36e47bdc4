/*
 * Writes a ZonedDateTime as a JSON string that keeps the offset but drops the zone id. The
 * deserializer's zoned format still reads it back.
 */
package de.solnotor.bpc.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes a ZonedDateTime as ISO-8601 text with offset, e.g. "2024-05-01T12:30:00.123+02:00".
 */
public class ZonedDateTimeSerializer extends StdSerializer<ZonedDateTime> {

    public ZonedDateTimeSerializer() {
        super(ZonedDateTime.class);
    }

    @Override
    public void serialize(ZonedDateTime value, JsonGenerator generator, SerializerProvider provider) throws IOException {
        // ISO_OFFSET_DATE_TIME leaves out the bracketed zone id, so a value read back has a plain
        // offset as its zone.
        generator.writeString(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value));
    }
}
