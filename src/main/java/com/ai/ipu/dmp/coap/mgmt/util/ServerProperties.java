/*
 * Holds the local CoAP port, the server IP and the push registry address in static fields, parsed
 * from startup arguments.
 */
package com.ai.ipu.dmp.coap.mgmt.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;

import java.net.SocketException;

public class ServerProperties {
	
	protected static final ILogger log = IpuLoggerFactory.createLogger(ServerProperties.class);

	private static int serverPort;
	
	private static String serverIp;
	
	private static String pushServerRegistry;

	public static void setServerProperties(String args[]){
		for (String param : args) {
            // 本机coap启动端口
            if (param.contains("--coap.port")) {
            	// A match uses contains, and the value is the text after the first "=", e.g.
            	// "--coap.port=5683" gives 5683. An argument with no "=" keeps the whole string,
            	// which for the port throws NumberFormatException.
            	serverPort = Integer.valueOf(param.substring(param.indexOf("=")+1));
            } else if(param.contains("--server.ip")){
            	// 本机IP
            	serverIp = param.substring(param.indexOf("=")+1);
            } else if(param.contains("--push.server.registry")) {
        		// push服务器注册地址
        		pushServerRegistry = param.substring(param.indexOf("=")+1);
            }
        }
	}
	
	/**
	 * This stays 0 until setServerProperties parses a port.
	 */
	public static int getServerPort() {
		return serverPort;
	}

	public static String getServerIp() {
		// When no IP was given, it is looked up once and cached. If the lookup fails, the failure
		// is logged and serverIp stays unset.
		if(StringUtil.isEmpty(serverIp)){
			try {
				serverIp = IpUtil.getHostAddress();
			} catch (SocketException e) {
				log.error("获取serverIp失败："+e.getMessage());
			}
		}
		return serverIp;
	}
	
	public static String getPushServerRegistry() {
		return pushServerRegistry;
	}
}
