package de.solnotor.bpc.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the BPC exceptions: an {@link ErrorCode}, a message and details. Named placeholders
 * like "${index}" in the message are filled from the details of the same name; a placeholder
 * without such a detail stays as it is. The message may also be a message key.
 */
public class SystemException extends Exception {

    /**
     * Matches ${name} with a non-empty name that contains no '}'; group 1 holds the name.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private final ErrorCode errorCode;
    private final Map<String, Object> details;

    public SystemException(ErrorCode errorCode, String message) {
        this(errorCode, message, null, null);
    }

    public SystemException(ErrorCode errorCode, String message, Map<String, Object> details) {
        this(errorCode, message, details, null);
    }

    /**
     * Keeps no message of its own; {@link #getMessage()} gives the cause's class and message.
     */
    public SystemException(ErrorCode errorCode, Throwable cause) {
        // With super(cause), Throwable takes the cause's toString as its message.
        super(cause);
        this.errorCode = errorCode;
        // Details are never null, here or in the four-argument constructor, so getMessage needs no
        // null check.
        this.details = new LinkedHashMap<>();
    }

    public SystemException(ErrorCode errorCode, String message, Map<String, Object> details, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.details = details == null ? new LinkedHashMap<>() : details;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public boolean isErrorCode(ErrorCode errorCode) {
        // Compares by identity, not by equals.
        return this.errorCode == errorCode;
    }

    /**
     * @return the details, which also fill the placeholders of the message
     */
    public Map<String, Object> getDetails() {
        // Returns the map itself, so changes to it also change what later getMessage calls return.
        return details;
    }

    /**
     * @return the message with its placeholders filled from the details
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        // Without details there is nothing to fill, so the placeholders stay as written.
        if (message == null || details.isEmpty()) {
            return message;
        }
        Matcher matcher = PLACEHOLDER.matcher(message);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            // Example: "${field} bad" with details {field=port} gives "port bad". Without a
            // "field" key the placeholder is kept, and a null detail gives "null".
            String replacement = details.containsKey(name) ? String.valueOf(details.get(name)) : matcher.group();
            // quoteReplacement keeps '$' and '\' in detail values literal instead of reading them
            // as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
