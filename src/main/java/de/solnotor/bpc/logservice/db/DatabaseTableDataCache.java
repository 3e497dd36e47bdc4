package de.solnotor.bpc.logservice.db;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Table data a log service instance has read from its database, keyed by table; cleared when the
 * instance is destroyed.
 */
public class DatabaseTableDataCache extends ConcurrentHashMap<String, Object> {
}
