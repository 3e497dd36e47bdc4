package de.solnotor.bpc.api;

import java.util.Map;

/**
 * Tests the connection configured by a module instance, registered at the {@link ModuleManager}.
 */
public interface ConnectionTester {

    boolean canTest(ModuleInstance moduleInstance);

    /**
     * @param testData additional data of the test request
     * @throws ConnectionTestException if the connection fails
     */
    void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException;
}
