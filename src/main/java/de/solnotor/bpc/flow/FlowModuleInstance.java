package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.ModuleInstance;

/**
 * An instance of the flow module; its settings include the connection settings its HTTP proxy
 * calls are made with (see {@link HttpProxyCallConfigFromFlowInstance}).
 */
public interface FlowModuleInstance extends ModuleInstance {
}
