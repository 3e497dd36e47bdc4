package de.solnotor.bpc.api.opensearch;

/**
 * Sends a message to the other servers connected to the OpenSearch BPC plugin. The types match
 * the broadcasts the receiving side handles (module and module instance changes, client events).
 */
public interface Broadcast {

    /**
     * The settings of the module (not of an instance) were changed.
     */
    void moduleUpdated(String moduleId);

    void moduleInstanceCreated(String moduleId, String moduleInstanceId, String moduleInstanceType);

    /**
     * The settings of an instance changed; moduleUpdated covers the module's own settings.
     */
    void moduleInstanceUpdated(String moduleId, String moduleInstanceId, String moduleInstanceType);

    /**
     * Unlike creation and update, deletion sends no instance type.
     */
    void moduleInstanceDeleted(String moduleId, String moduleInstanceId);

    /**
     * Fired on the receiving servers as event "de/solnotor/bpc/client/" + event with the
     * property "data".
     */
    void clientEvent(String event, Object data);
}
