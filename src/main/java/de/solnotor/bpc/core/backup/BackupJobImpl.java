package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.api.backup.SnapshotName;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * A periodic backup job. Each run hands the job to the {@link BackupManager}, which creates a
 * backup if the interval has passed and deletes the backups of this job older than the retention
 * period.
 * <br>
 * The snapshots of the job are named "&lt;identifier&gt;-backup-&lt;yyyyMMdd-HHmmssSSS&gt;" (UTC), with the
 * identifier in lower case, characters not allowed in snapshot names replaced by '_' and
 * leading '_' removed.
 */
public class BackupJobImpl implements BackupJob {

    private static final Logger LOGGER = LogManager.getLogger(BackupJobImpl.class);

    private static final DateTimeFormatter SNAPSHOT_NAME_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS").withZone(ZoneOffset.UTC);

    private final BundleContext bundleContext;
    private final String backupJobIdentifier;
    private final BackupSetting backupSetting;
    /**
     * 0 means no backup yet. getTimestampOfNextBackup then returns 0, so the first run is due
     * immediately.
     */
    private volatile long timestampOfLatestBackup;

    public BackupJobImpl(BundleContext bundleContext, String backupJobIdentifier, BackupSetting backupSetting) {
        this.bundleContext = bundleContext;
        this.backupJobIdentifier = backupJobIdentifier;
        this.backupSetting = backupSetting;
        this.timestampOfLatestBackup = 0L;
    }

    @Override
    public void run() {
        LOGGER.debug("{}: run", backupJobIdentifier);
        // Nothing may escape: an exception would end the periodic execution of this job.
        try (BpcServicesTracker<BackupManager> backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class)) {
            backupManagerTracker.getService().createBackupForBackupJob(this);
        } catch (Exception ex) {
            LOGGER.error("{}: The backup job failed.", backupJobIdentifier, ex);
        }
    }

    @Override
    public String getBackupJobIdentifier() {
        return backupJobIdentifier;
    }

    @Override
    public BackupSetting getBackupSetting() {
        return backupSetting;
    }

    @Override
    public String getSnapshotNamePrefix() {
        // The replacement runs before leading '_' are stripped, so a leading space or slash is
        // removed too. For example, " My/Job" becomes "my_job-backup-".
        String name = backupJobIdentifier.toLowerCase(Locale.ROOT).replaceAll("[\\\\/*?\"<>|,#\\s]", "_").replaceFirst("^_+", "");
        return name + "-backup-";
    }

    @Override
    public SnapshotName createNewSnapshotName() {
        // An example name is "my_job-backup-20240531-093000123". Two names made in the same
        // millisecond are equal.
        return SnapshotName.parse(getSnapshotNamePrefix() + SNAPSHOT_NAME_TIMESTAMP.format(Instant.now()));
    }

    @Override
    public boolean isItTimeToCreateABackup() {
        // This is always true while there is no backup, since the next timestamp is then 0.
        return System.currentTimeMillis() >= getTimestampOfNextBackup();
    }

    @Override
    public void setTimestampOfLatestBackup(long timestampOfLatestBackup) {
        this.timestampOfLatestBackup = timestampOfLatestBackup;
    }

    @Override
    public long getTimestampOfLastestBackup() {
        return timestampOfLatestBackup;
    }

    /**
     * @return the latest backup plus the interval in milliseconds; 0 (due now) if there is no backup
     */
    @Override
    public long getTimestampOfNextBackup() {
        long latest = timestampOfLatestBackup;
        // 1000L makes the product a long. For example, 1717147800000 plus an interval of 86400
        // seconds gives 1717234200000. A negative latest timestamp also counts as no backup.
        return latest <= 0 ? 0L : latest + backupSetting.getIntervalInSeconds() * 1000L;
    }

    @Override
    public String toString() {
        return "BackupJobImpl{" +
                "backupJobIdentifier='" + backupJobIdentifier + '\'' +
                ", backupSetting=" + backupSetting +
                ", timestampOfLatestBackup=" + timestampOfLatestBackup +
                '}';
    }
}
