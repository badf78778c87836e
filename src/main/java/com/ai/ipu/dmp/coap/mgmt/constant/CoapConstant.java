/*
 * Shared constants, including the Quartz job and trigger group names used when scheduling jobs.
 */
package com.ai.ipu.dmp.coap.mgmt.constant;

public class CoapConstant {
	
    public static final int MaxAge = 30;
    
    public static final int DEVICE_ID = 2048;
    
    // quartz job group
    public static final String QUARTZ_JOB_GROUP = "push_job";
    
    // quartz trigger group
    public static final String QUARTZ_TRIGGER_GROUP = "push_trigger";
    
}
