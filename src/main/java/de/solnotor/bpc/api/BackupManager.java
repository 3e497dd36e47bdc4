/*
 * Declares the backup operations the API hands to backend module services. One group reads,
 * schedules and deletes backup jobs by identifier. The other lists, inspects, creates, deletes,
 * activates, restores, downloads and exports single backups named by an identifier string.
 * Failures come back as separate checked exceptions, so callers can tell a missing service,
 * repository, backup or index from a conflict or an OpenSearch error. It also exposes two
 * model-version numbers and a sort helper for snapshot lists.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.backup.BackupActivatedInfo;
import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.api.backup.BackupRestoredInfo;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.backup.exception.BackupConflictException;
import de.solnotor.bpc.api.backup.exception.BackupCreationException;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.backup.exception.BackupIndexNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryCreationException;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryNotFoundException;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;

import java.util.List;
import java.util.Set;

import javax.ws.rs.core.StreamingOutput;

/**
 * Delegates the API requests to their responsible backend module services in charge of doing the backup job scheduling and the backups, and provides the
 * last known state of the executed backup jobs and created backups.
 */
public interface BackupManager {

    boolean isInitialized();


    // region Backup Job Related Methods
    BackupJobInfosDTO getBackupJobInfos() throws ServiceNotFoundException;

    /**
     * The result is a Set, so each backup job identifier appears at most once no matter how many
     * entries the service knows.
     */
    Set<String> getIdentifiersOfBackupJobs() throws ServiceNotFoundException;

    /**
     * Takes the whole batch of schedule actions in one call. The declared JsonGenerationException
     * lets an implementation fail while turning the entries into JSON, separately from a missing
     * service.
     */
    void scheduleBackupJobs(final List<BackupJobScheduleActionEntryDTO> scheduleActionEntryDTOs) throws ServiceNotFoundException, JsonGenerationException;

    /**
     * Declares the same two exceptions as scheduling, so job deletion can also fail while
     * producing JSON.
     */
    void deleteBackupJob(final String backupJobIdentifier) throws ServiceNotFoundException, JsonGenerationException;
    // endregion


    // region Backup Related Methods
    List<BackupSnapshotInfo> getAllBackups() throws ServiceNotFoundException, BackupRepositoryNotFoundException, OpenSearchRelatedException;

    /**
     * A missing repository and a missing backup are separate exceptions, so callers can tell an
     * absent repository from an unknown name.
     */
    BackupSnapshotInfo getBackupInfo(final String backupIdentifierName) throws BackupRepositoryNotFoundException, BackupNotFoundException,
            ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Unlike the other backup methods it declares SystemException, and it is addressed by job
     * identifier rather than by backup name.
     */
    BackupSnapshotInfo startBackupJob(final String backupJobIdentifier) throws ServiceNotFoundException, JsonGenerationException, SystemException;

    /**
     * The caller supplies the snapshot name and the set of indices to include. This is the only
     * create variant that declares BackupCreationException.
     */
    BackupSnapshotInfo createBackup(SnapshotName snapshotName, Set<String> indices) throws BackupRepositoryNotFoundException,
            BackupRepositoryCreationException, BackupCreationException, ServiceNotFoundException, ModuleNotFoundException,
            OpenSearchRelatedException;

    /**
     * Takes the name and indices from a BackupJob instead of explicit arguments. It does not
     * declare BackupCreationException, so callers need not handle that case here.
     */
    BackupSnapshotInfo createBackupForBackupJob(BackupJob backupJob) throws BackupRepositoryNotFoundException, BackupRepositoryCreationException,
            ServiceNotFoundException, ModuleNotFoundException, OpenSearchRelatedException;

    /**
     * Returns a BackupSnapshotInfo for the deleted backup rather than nothing.
     */
    BackupSnapshotInfo deleteBackup(final String backupIdentifierName) throws BackupRepositoryNotFoundException, BackupNotFoundException,
            ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Can report a conflict, or an index that the backup refers to but that cannot be found,
     * besides a missing repository or backup.
     */
    BackupActivatedInfo activateBackup(String backupIdentifierName) throws BackupRepositoryNotFoundException, BackupNotFoundException,
            BackupConflictException, BackupIndexNotFoundException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Takes a targetName in addition to the backup name and reports the outcome as
     * BackupRestoredInfo instead of snapshot info.
     */
    BackupRestoredInfo restoreBackup(String backupIdentifierName, String targetName) throws BackupNotFoundException, BackupConflictException,
            BackupException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Returns a JAX-RS StreamingOutput, so the content is written to the response stream when the
     * framework calls it, not built up front.
     */
    StreamingOutput downloadSnapshotContent(String backupIdentifierName) throws BackupNotFoundException, BackupConflictException, BackupException,
            ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Reads a GlobalConfig out of the named backup. Like restore and download, it declares the
     * generic BackupException.
     */
    GlobalConfig exportBpcConfiguration(String backupIdentifierName) throws BackupException, BackupConflictException,
            ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Returns the lowest supported model version by this BPC core version.
     * Is not the actually appearing model version in bpc-configuration index!
     */
    Integer getLowestSupportedModelVersionOfBpcConfigurationIndex();

    /**
     * Returns the models version of this BPC core version.
     * Is not the actually appearing model version in bpc-configuration index!
     */
    Integer getModelVersionOfBpcConfigurationIndexForThisCoreVersion();

    /**
     * Returns nothing, so its result can only show up in the list passed in; the boolean picks
     * ascending or descending start time.
     */
    void sortSnapshotInfosByStartTime(List<BackupSnapshotInfo> backupSnapshotInfos, boolean ascending);
    // endregion

}
