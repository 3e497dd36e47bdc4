package de.solnotor.bpc.util;

public final class TimeZoneUtil {

    private TimeZoneUtil() {
    }

    /**
     * @param timeZoneOffset an offset like "GMT+2"
     * @param timeZoneName   a name like "Europe/Berlin"
     * @return the name if given, else the offset if given, else "UTC"
     */
    public static String evalTimeZoneId(String timeZoneOffset, String timeZoneName) {
        // The name is checked first, so "GMT+2" with "Europe/Berlin" gives "Europe/Berlin". Null
        // and empty strings both count as absent.
        if (!StringUtil.isNullOrEmpty(timeZoneName)) {
            return timeZoneName;
        }
        if (!StringUtil.isNullOrEmpty(timeZoneOffset)) {
            return timeZoneOffset;
        }
        return "UTC";
    }
}
