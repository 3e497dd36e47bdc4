package de.solnotor.bpc.api.response;

/**
 * The configuration of all modules as read from a bpc-configuration index, e.g. for an export.
 * It is written out as JSON from the getters of the implementation.
 */
public interface GlobalConfig {
}
