package de.solnotor.bpc.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pool of configured ObjectMappers. take() hands out a pooled mapper or a new one when the
 * pool is empty; restore() puts it back for the next caller.
 */
public final class ObjectMapperPool {

    private static final ObjectMapperPool INSTANCE = new ObjectMapperPool();

    /**
     * A lock-free queue lets take and restore run on many threads at once. Nothing caps its size,
     * so every restore adds one mapper.
     */
    private final Queue<ObjectMapper> objectMappers = new ConcurrentLinkedQueue<>();

    private ObjectMapperPool() {
    }

    public static ObjectMapperPool getInstance() {
        return INSTANCE;
    }

    /**
     * @return a new ObjectMapper that knows the java.time types and writes dates as ISO-8601
     *         text instead of numbers
     */
    public static ObjectMapper createCustomizedObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        return objectMapper;
    }

    public ObjectMapper take() {
        ObjectMapper objectMapper = objectMappers.poll();
        // An empty pool never blocks or fails. It builds a fresh mapper, so a caller that never
        // restores only loses reuse.
        return objectMapper != null ? objectMapper : createCustomizedObjectMapper();
    }

    public void restore(ObjectMapper objectMapper) {
        // The mapper goes back as it is, so any setting a caller changed on it reaches the next
        // taker.
        objectMappers.offer(objectMapper);
    }
}
