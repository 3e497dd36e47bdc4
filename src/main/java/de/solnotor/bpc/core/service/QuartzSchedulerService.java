package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;

import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * The Quartz scheduler of the core (in memory job store) that runs the scheduled tasks of the
 * replication jobs and the backup repository cleanup.
 */
public class QuartzSchedulerService implements BpcService {

    private static final Logger LOGGER = LogManager.getLogger(QuartzSchedulerService.class);

    /**
     * At most five jobs run at once; further due jobs wait for a free thread.
     */
    private static final int THREAD_COUNT = 5;

    private final BundleContext bundleContext;
    private final Scheduler scheduler;

    public QuartzSchedulerService(BundleContext bundleContext) throws SchedulerException {
        this.bundleContext = bundleContext;

        Properties properties = new Properties();
        properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "bpc-core-scheduler");
        properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        properties.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
        properties.setProperty("org.quartz.threadPool.threadCount", String.valueOf(THREAD_COUNT));
        properties.setProperty("org.quartz.threadPool.threadNamePrefix", "bpc-core-quartz");
        // The in-memory store keeps no jobs across restarts; they must be scheduled again each
        // time.
        properties.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");

        // Quartz loads the classes named above through the context class loader.
        Thread thread = Thread.currentThread();
        ClassLoader contextClassLoader = thread.getContextClassLoader();
        // The bundle's own class loader, which can see the Quartz classes.
        thread.setContextClassLoader(QuartzSchedulerService.class.getClassLoader());
        try {
            this.scheduler = new StdSchedulerFactory(properties).getScheduler();
            // Started in the constructor, so a job runs as soon as it is scheduled and due.
            this.scheduler.start();
        } finally {
            // Restored even if creating or starting the scheduler fails.
            thread.setContextClassLoader(contextClassLoader);
        }
        LOGGER.info("Quartz scheduler started");
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        try {
            // false: the shutdown does not wait for running jobs to finish.
            this.scheduler.shutdown(false);
        } catch (SchedulerException ex) {
            LOGGER.error("Failed to shut down the Quartz scheduler.", ex);
        }
    }

    /**
     * Schedules the job with the trigger; a job or trigger of the same key is replaced.
     */
    public void scheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
        LOGGER.info("scheduleJob job={}, trigger={}", jobDetail.getKey(), trigger.getKey());
        // true replaces an existing job and trigger of the same key instead of failing.
        this.scheduler.scheduleJob(jobDetail, Set.of(trigger), true);
    }

    /**
     * Deletes the job and its triggers.
     *
     * @return false if there was no such job
     */
    public boolean deleteJob(String name, String group) throws SchedulerException {
        LOGGER.info("deleteJob name={}, group={}", name, group);
        return this.scheduler.deleteJob(JobKey.jobKey(name, group));
    }

    public void deleteAllJobsOfGroup(String group) throws SchedulerException {
        LOGGER.info("deleteAllJobsOfGroup group={}", group);
        for (JobKey jobKey : this.scheduler.getJobKeys(GroupMatcher.jobGroupEquals(group))) {
            this.scheduler.deleteJob(jobKey);
        }
    }

    /**
     * Runs the scheduled job now, with the additional data on top of its own.
     */
    public void manuallyStartJob(String name, String group, JobDataMap additionalDataMap) throws SchedulerException {
        LOGGER.info("manuallyStartJob name={}, group={}", name, group);
        // The job reads this data through getMergedJobDataMap(), where the trigger's values
        // override the job's for the same key. @DisallowConcurrentExecution also holds for these
        // runs.
        this.scheduler.triggerJob(JobKey.jobKey(name, group), additionalDataMap);
    }
}
