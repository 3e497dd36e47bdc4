/*
 * Keeps an ordered registry of connection testers without duplicates. A connection test of a
 * module instance goes to the first registered tester whose canTest accepts it. If no tester
 * accepts it, the call fails with NoSuitableConnectionTesterFoundException. Testers are added by
 * set and taken out by remove or destroy.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.NoSuitableConnectionTesterFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection testers registered at the module manager. A test is run by the first tester
 * that can test the module instance.
 */
public class ConnectionTesters {

    /**
     * Copy-on-write, so performConnectionTest can iterate while testers are added or removed on
     * other threads. The loop sees the list as it was when the iteration began.
     */
    private final List<ConnectionTester> connectionTesters = new CopyOnWriteArrayList<>();

    public void set(ConnectionTester connectionTester) {
        // Null is ignored, and a tester already registered (by equals) is not added twice.
        // Registration order therefore decides which tester wins when several can test the same
        // instance.
        if (connectionTester != null && !this.connectionTesters.contains(connectionTester)) {
            this.connectionTesters.add(connectionTester);
        }
    }

    public void remove(ConnectionTester connectionTester) {
        this.connectionTesters.remove(connectionTester);
    }

    /**
     * @return a copy of the registered testers
     */
    public List<ConnectionTester> getAll() {
        return new ArrayList<>(this.connectionTesters);
    }

    /**
     * Forgets all testers.
     */
    public void destroy() {
        this.connectionTesters.clear();
    }

    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws NoSuitableConnectionTesterFoundException, ConnectionTestException {
        for (ConnectionTester connectionTester : this.connectionTesters) {
            if (connectionTester.canTest(moduleInstance)) {
                connectionTester.performConnectionTest(moduleInstance, testData);
                return;
            }
        }
        throw new NoSuitableConnectionTesterFoundException(moduleInstance.getParentModule().getModuleId(), moduleInstance.getModuleId());
    }
}
