package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.UserSession;

import org.apache.karaf.jaas.modules.BackingEngine;

/**
 * A backing engine whose identity store keeps sessions of its own, so the JAAS provider can ask
 * it whether a session is still valid and take over a session it does not know yet (e.g. after
 * a restart). Engines that cannot do this throw UnsupportedOperationException.
 */
public interface ExtBackingEngine extends BackingEngine {

    /**
     * @return whether the identity store still considers the session valid
     */
    boolean checkSession(Object sessionId);

    /**
     * @return a session for the identity store's session with this id, or null when it has none
     */
    UserSession getSession(Object sessionId);
}
