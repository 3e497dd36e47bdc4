/*
 * Holds one error reported by the OpenSearch BPC plugin: a message, an optional cause and the time
 * it was created, all fixed at construction and read through the plugin error interface.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginError;

import java.util.Objects;

/**
 * Two errors are equal when their messages and the class and message of their causes are equal;
 * the timestamp is not compared.
 */
public class OpenSearchBpcPluginErrorImpl implements OpenSearchBpcPluginError {

    private final String message;
    private final Throwable throwable;
    /**
     * Milliseconds since the epoch, taken from the clock when the constructor runs.
     */
    private final long timestamp;

    public OpenSearchBpcPluginErrorImpl(String message, Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OpenSearchBpcPluginErrorImpl that = (OpenSearchBpcPluginErrorImpl) o;
        // Comparing the cause by class and message, not by identity, lets errors built from two
        // separate but alike exceptions count as equal; a null cause matches only another null
        // cause.
        return Objects.equals(message, that.message)
                && Objects.equals(throwableClass(), that.throwableClass())
                && Objects.equals(throwableMessage(), that.throwableMessage());
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, so equal errors hash alike.
        return Objects.hash(message, throwableClass(), throwableMessage());
    }

    private Class<?> throwableClass() {
        return throwable == null ? null : throwable.getClass();
    }

    private String throwableMessage() {
        return throwable == null ? null : throwable.getMessage();
    }

    @Override
    public String toString() {
        return "OpenSearchBpcPluginError{message=" + message + ", throwable=" + throwable + ", timestamp=" + timestamp + '}';
    }
}
