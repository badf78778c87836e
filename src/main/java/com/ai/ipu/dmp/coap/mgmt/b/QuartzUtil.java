package com.ai.ipu.dmp.coap.mgmt.b;

import com.ai.ipu.dmp.coap.mgmt.constant.CoapConstant;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Quartz 定时任务工具类
 */
public class QuartzUtil {

    /**
     * Schedules the job class under jobName with a cron trigger on Quartz's default scheduler, and
     * starts the scheduler.
     */
    public static void addJob(String jobName, Class<? extends Job> jobClass, String cron) throws SchedulerException {
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        scheduler.scheduleJob(JobBuilder.newJob(jobClass).withIdentity(jobName, CoapConstant.QUARTZ_JOB_GROUP).build(),
                TriggerBuilder.newTrigger().withIdentity(jobName, CoapConstant.QUARTZ_TRIGGER_GROUP)
                        .withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
        scheduler.start();
    }

}
