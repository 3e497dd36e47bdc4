/*
 * Decodes each restore-done event into a RestoreBackupDoneEvent value and passes it to the
 * subclass. The value object keeps the three event properties as given. asMap turns them back into
 * a property map under the same keys fromEvent reads.
 */
package de.solnotor.bpc.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Handles the "backup/restore/done" events, fired after the indices of a backup were restored.
 */
public abstract class AbstractRestoreBackupDoneEventHandler extends AbstractEventHandler {

    @Override
    protected void processEvent(Event event) {
        processRestoreBackupDone(RestoreBackupDoneEvent.fromEvent(event));
    }

    public abstract void processRestoreBackupDone(RestoreBackupDoneEvent restoreBackupDoneEvent);

    /**
     * The data of a "backup/restore/done" event; the summary holds one entry per restored index.
     */
    public static class RestoreBackupDoneEvent implements EventHandlerEvent {

        private final String snapshotName;
        private final List<String> aliasesOfBackupIndices;
        /**
         * Each map describes one restored index. Its keys are chosen by whoever fires the event
         * and none are read here.
         */
        private final List<Map<String, Object>> summary;

        public RestoreBackupDoneEvent(String snapshotName, List<String> aliasesOfBackupIndices, List<Map<String, Object>> summary) {
            this.snapshotName = snapshotName;
            this.aliasesOfBackupIndices = aliasesOfBackupIndices;
            this.summary = summary;
        }

        @SuppressWarnings("unchecked")
        static RestoreBackupDoneEvent fromEvent(Event event) {
            return new RestoreBackupDoneEvent(
                    (String) event.getProperty("snapshotName"),
                    (List<String>) event.getProperty("aliasesOfBackupIndices"),
                    (List<Map<String, Object>>) event.getProperty("summary"));
        }

        public String getSnapshotName() {
            return snapshotName;
        }

        public List<String> getAliasesOfBackupIndices() {
            return aliasesOfBackupIndices;
        }

        public List<Map<String, Object>> getSummary() {
            return summary;
        }

        @Override
        public Map<String, Object> asMap() {
            // Uses exactly the keys fromEvent reads, so this map, fired as event properties,
            // decodes back to an event with the same three values.
            Map<String, Object> result = new HashMap<>();
            result.put("snapshotName", snapshotName);
            result.put("aliasesOfBackupIndices", aliasesOfBackupIndices);
            result.put("summary", summary);
            return result;
        }

        @Override
        public String toString() {
            return "RestoreBackupDoneEvent{snapshotName='" + snapshotName + '\''
                    + ", aliasesOfBackupIndices=" + aliasesOfBackupIndices
                    + ", summary=" + summary + '}';
        }
    }
}
