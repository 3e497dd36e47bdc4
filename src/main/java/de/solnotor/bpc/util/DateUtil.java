package de.solnotor.bpc.util;

import java.sql.Timestamp;
import java.time.Duration;

public final class DateUtil {

    private DateUtil() {
    }

    /**
     * @return a new timestamp the given number of days (of 24 hours) after the given one,
     *         nanoseconds kept
     */
    public static Timestamp addDaysToTimestamp(long days, Timestamp timestamp) {
        // Adds exact 24-hour spans, not calendar days, so across a daylight-saving change the
        // local clock time shifts by an hour.
        return Timestamp.from(timestamp.toInstant().plus(Duration.ofDays(days)));
    }

    /**
     * @return an independent copy of the timestamp including its nanoseconds, or null for null
     */
    public static Timestamp cloneTimestampWithNanos(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        Timestamp copy = new Timestamp(timestamp.getTime());
        // Restores the sub-millisecond nanos that the millisecond constructor drops.
        copy.setNanos(timestamp.getNanos());
        return copy;
    }
}
