/*
 * Decides from each serverModeChanged event whether this server is now the master or a slave. It
 * then calls exactly one of the two subclass hooks, passing the decoded event along so the hook
 * can read or forward it.
 */
package de.solnotor.bpc.api;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Handles the "serverModeChanged" events, fired when this server becomes the master server or a
 * slave server.
 */
public abstract class AbstractServerModeChangedEventHandler extends AbstractEventHandler {

    @Override
    protected void processEvent(Event event) {
        ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent = ServerModeOfThisServerChangedEvent.fromEvent(event);
        if (serverModeOfThisServerChangedEvent.isMasterServer()) {
            processThisIsNowTheMasterServer(serverModeOfThisServerChangedEvent);
        } else {
            processThisIsNowASlaveServer(serverModeOfThisServerChangedEvent);
        }
    }

    public abstract void processThisIsNowTheMasterServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent);

    public abstract void processThisIsNowASlaveServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent);

    /**
     * The data of a "serverModeChanged" event.
     */
    public static class ServerModeOfThisServerChangedEvent implements EventHandlerEvent {

        private final boolean masterServer;

        public ServerModeOfThisServerChangedEvent(boolean masterServer) {
            this.masterServer = masterServer;
        }

        static ServerModeOfThisServerChangedEvent fromEvent(Event event) {
            // Boolean.TRUE.equals matches only a Boolean true. A missing property, null or the
            // string "true" all yield false, which sends the event to the slave hook.
            return new ServerModeOfThisServerChangedEvent(Boolean.TRUE.equals(event.getProperty("masterServer")));
        }

        public boolean isMasterServer() {
            return masterServer;
        }

        @Override
        public Map<String, Object> asMap() {
            Map<String, Object> result = new HashMap<>();
            // The primitive is autoboxed to a Boolean under the key fromEvent checks, so a round
            // trip through asMap and fromEvent keeps the mode.
            result.put("masterServer", masterServer);
            return result;
        }

        @Override
        public String toString() {
            return "ServerModeOfThisServerChangedEvent{masterServer=" + masterServer + '}';
        }
    }
}
