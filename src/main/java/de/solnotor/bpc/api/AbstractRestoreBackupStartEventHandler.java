/*
 * Decodes each restore-start event into a RestoreBackupStartEvent value and passes it to the
 * subclass before the restore runs. The value object mirrors the done event but carries the backup
 * index names instead of a per-index summary. asMap writes the same keys fromEvent reads.
 */
package de.solnotor.bpc.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Handles the "backup/restore/start" events, fired before the indices of a backup are restored.
 */
public abstract class AbstractRestoreBackupStartEventHandler extends AbstractEventHandler {

    @Override
    protected void processEvent(Event event) {
        processRestoreBackupStart(RestoreBackupStartEvent.fromEvent(event));
    }

    public abstract void processRestoreBackupStart(RestoreBackupStartEvent restoreBackupStartEvent);

    /**
     * The data of a "backup/restore/start" event.
     */
    public static class RestoreBackupStartEvent implements EventHandlerEvent {

        private final String snapshotName;
        private final List<String> aliasesOfBackupIndices;
        private final List<String> backupIndexNames;

        /**
         * The lists are stored as given, not copied, so later changes by the event's sender show
         * through the getters.
         */
        public RestoreBackupStartEvent(String snapshotName, List<String> aliasesOfBackupIndices, List<String> backupIndexNames) {
            this.snapshotName = snapshotName;
            this.aliasesOfBackupIndices = aliasesOfBackupIndices;
            this.backupIndexNames = backupIndexNames;
        }

        @SuppressWarnings("unchecked")
        static RestoreBackupStartEvent fromEvent(Event event) {
            return new RestoreBackupStartEvent(
                    (String) event.getProperty("snapshotName"),
                    (List<String>) event.getProperty("aliasesOfBackupIndices"),
                    (List<String>) event.getProperty("backupIndexNames"));
        }

        public String getSnapshotName() {
            return snapshotName;
        }

        public List<String> getAliasesOfBackupIndices() {
            return aliasesOfBackupIndices;
        }

        /**
         * These are the names of the indices inside the backup, kept separately from the aliases
         * list. Nothing here relates the two lists to each other.
         */
        public List<String> getBackupIndexNames() {
            return backupIndexNames;
        }

        @Override
        public Map<String, Object> asMap() {
            // The keys match fromEvent, so feeding this map back as event properties reproduces
            // the same snapshot name and both lists.
            Map<String, Object> result = new HashMap<>();
            result.put("snapshotName", snapshotName);
            result.put("aliasesOfBackupIndices", aliasesOfBackupIndices);
            result.put("backupIndexNames", backupIndexNames);
            return result;
        }

        @Override
        public String toString() {
            return "RestoreBackupStartEvent{snapshotName='" + snapshotName + '\''
                    + ", aliasesOfBackupIndices=" + aliasesOfBackupIndices
                    + ", backupIndexNames=" + backupIndexNames + '}';
        }
    }
}
