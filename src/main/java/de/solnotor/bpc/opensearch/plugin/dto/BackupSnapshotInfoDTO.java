/*
 * Carries one of two outcomes. Either the snapshot details are filled by the full constructor or
 * by JSON reading, or only an error map is set through createForExceptionAsResponseMap.
 * hasException tells the two apart by looking at the map alone, so readers should check it before
 * using the snapshot getters.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The backup the master server created for a start action (answer of POST /_bpc/backupjob/start),
 * or the error response of the exception that prevented it.
 */
public class BackupSnapshotInfoDTO implements OpenSearchPluginDTO {

    private String snapshotName;
    private String startTime;
    private String state;
    private boolean bpcConfigurationIndex;
    private List<String> indices = new ArrayList<>();
    private Map<String, Object> exceptionAsResponseMap;

    private BackupSnapshotInfoDTO() {
    }

    public BackupSnapshotInfoDTO(String snapshotName, String startTime, String state, boolean bpcConfigurationIndex,
            List<String> indices, Map<String, Object> exceptionAsResponseMap) {
        this.snapshotName = snapshotName;
        this.startTime = startTime;
        this.state = state;
        this.bpcConfigurationIndex = bpcConfigurationIndex;
        // Keeps the given list itself, not a copy, and it may be null.
        this.indices = indices;
        this.exceptionAsResponseMap = exceptionAsResponseMap;
    }

    /**
     * Leaves every snapshot field null or false, so only getExceptionAsResponseMap carries
     * content.
     */
    public static BackupSnapshotInfoDTO createForExceptionAsResponseMap(Map<String, Object> exceptionAsResponseMap) {
        return new BackupSnapshotInfoDTO(null, null, null, false, null, exceptionAsResponseMap);
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getState() {
        return state;
    }

    public boolean isBpcConfigurationIndex() {
        return bpcConfigurationIndex;
    }

    public List<String> getIndices() {
        return indices;
    }

    public boolean hasException() {
        // A null map means no error, even when every snapshot field is empty as well.
        return exceptionAsResponseMap != null;
    }

    public Map<String, Object> getExceptionAsResponseMap() {
        return exceptionAsResponseMap;
    }
}
