/*
 * Parses ZooKeeper node paths whose last segment is "host:port" into socket addresses, address
 * maps or bare IPs. It also checks whether a host and port are in the manager's push server list.
 * Only the path is parsed; the byte payloads passed in are never read.
 */
package com.ai.ipu.dmp.coap.mgmt.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoapZkUtil {
	
	protected static final ILogger log = IpuLoggerFactory.createLogger(CoapZkUtil.class);
	

	/**
	 * 获取Zk上的数据
	 * @param path
	 * @param byteArr
	 * @return
	 */
	public static InetSocketAddress getSocketAddrWithZK(String path,byte[] byteArr){
		if(path == null){
			return null;
		}
		
		String serverStr = path.substring(path.lastIndexOf("/")+1);
		String[] serverArr = serverStr.split(":");
		log.debug("ip："+serverArr[0]+"  port:"+serverArr[1]);
		return new InetSocketAddress(serverArr[0], Integer.parseInt(serverArr[1]));
	}

	public static Map<String,String> getAddressDataWithZK(String path,byte[] byteArr){
		if(path == null || byteArr == null){
			return null;
		}

		String serverStr = path.substring(path.lastIndexOf("/")+1);
		String[] serverArr = serverStr.split(":");

		// The local server's own IP and port are attached to each entry. These maps must be equal
		// for removeAll in the manager to match them later.
		String mgmtHost = ServerProperties.getServerIp();
		String mgmtPort = String.valueOf(ServerProperties.getServerPort());

		Map<String,String> addressData = new HashMap<>();
		addressData.put("host",serverArr[0]);
		addressData.put("port",serverArr[1]);
		addressData.put("mgmtHost",mgmtHost);
		addressData.put("mgmtPort",mgmtPort);
		return addressData;
	}
	
	/**
	 * 在检测列表中是否存在
	 * @param host
	 * @param coapPort
	 * @return
	 * @throws Exception 
	 */
	public static boolean isExistInDetectAddress(String host, String coapPort) throws Exception{
		List<Map<String,String>> pushServerList = CoapLoadBalanceManager.takePushServerListWithZK();
		log.debug("pushServerList:"+pushServerList.size());
		for(Map<String, String> pushServerMap : pushServerList){
			// An entry counts as present only when both the host string and the port string are
			// equal.
			if (!host.equals(pushServerMap.get("host"))||!coapPort.equals(pushServerMap.get("port"))){			
				continue;
			}
			// 存在
			return true;
		}

		// 不存在
		return false;
	}

	/**
	 * 从zk数据获取内网ip
	 * @param path
	 * @return
     */
	public static String getIntraIpWithZK(String path){
		// This returns null for a null or empty path. If the path has no slash, the whole path is
		// returned.
		String ip = null;
		if(!StringUtil.isEmpty(path)){
			ip = path.substring( path.lastIndexOf("/") + 1 );
		}
		return ip;
	}
}
