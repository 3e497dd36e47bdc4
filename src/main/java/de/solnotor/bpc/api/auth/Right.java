package de.solnotor.bpc.api.auth;

/**
 * A right of a user, e.g. "loadModule_monitor". Instances are created by the core's RightFactory;
 * rights with the same name are equal.
 */
public interface Right {

    /**
     * Permission checks take right names, e.g. through UserSession.hasAnyRight.
     */
    String getName();
}
