/*
 * Quartz job that runs one probe round per trigger firing by calling ServerDetector.detect. The
 * end log line means only that probe threads were started, because detect returns without waiting
 * for them to finish.
 */
package com.ai.ipu.dmp.coap.mgmt.b;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.dmp.coap.mgmt.a.ServerDetector;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 接入网关探测任务
 */
public class DetectJob implements Job {

    protected final static transient ILogger log = IpuLoggerFactory.createLogger(DetectJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.debug("coap 开始执行探测服务。。。。。。");
        ServerDetector.detect();
        log.debug("coap 探测服务执行结束。。。。。。");
    }

}
