/*
 * Keeps the known push servers in static state and maps client ids to one of them through a
 * round-robin balancer. Each server entry is a map holding "host" and "port" strings. Every add or
 * remove ends in resetLoadBalance, which builds a new balancer from the whole current list. The
 * static initializer creates an empty balancer and schedules DetectJob for seconds 0 and 30 of
 * each minute. A second concurrent map keeps intranet-to-internet IP pairs, and resetServerMapping
 * deletes each of their keys through the "push" ZooKeeper client.
 */
package com.ai.ipu.dmp.coap.mgmt.util;

import com.ai.ipu.basic.loadbalance.LoadBalanceHelper;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.dmp.coap.mgmt.a.ServerDetector;
import com.ai.ipu.dmp.coap.mgmt.b.DetectJob;
import com.ai.ipu.dmp.coap.mgmt.b.QuartzUtil;
import com.ai.ipu.zk.IZkClient;
import com.ai.ipu.zk.ZkClientFactory;
import com.ai.ipu.zk.util.OperType;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Coap负载均衡管理类
 */
public class CoapLoadBalanceManager {
	
	private static final transient ILogger log = IpuLoggerFactory.createLogger(CoapLoadBalanceManager.class);
	
	/**
	 * 负载均衡列表
	 */
	private static List<Map<String,String>> pushServerList = new CopyOnWriteArrayList<Map<String,String>>();
	
	/**
	 * 负载均衡类型
	 */
	private static LoadBalanceHelper.LoadBalanceType loadBalanceType;
	
	/**
	 * 负载均衡帮助类
	 */
	private static LoadBalanceHelper<InetSocketAddress> loadBalanceHelper;
	
	/*
	 * 内网IP和外网IP映射表
	 */
	private static ConcurrentMap<String,String> serverMapping = new ConcurrentHashMap<String, String>();

	static {
		// If this block fails, loadBalanceHelper stays null until resetLoadBalance first runs.
		try{
			loadBalanceType = LoadBalanceHelper.LoadBalanceType.valueOf("RoundRobin");
			loadBalanceHelper = new LoadBalanceHelper<InetSocketAddress>(loadBalanceType, new ArrayList<InetSocketAddress>());
		}catch(Exception e){
			log.error("LoadBalanceManager 初始化失败："+e.getMessage());
		}

		// This is a separate try, so a failure to schedule the job does not undo the balancer
		// setup above.
		try{
			QuartzUtil.addJob(DetectJob.class.getName(), DetectJob.class, "0/30 * * * * ?");
		}catch (Exception e) {
			log.error("LoadBalanceManager 初始化失败："+e.getMessage());
		}
	}
	
	/**
	 * This returns the live list itself, not a copy, so callers see later adds and removes.
	 */
	public static List<Map<String, String>> takePushServerListWithZK() throws Exception {	
		return pushServerList;
	}

	/**
	 * 添加push地址列表
	 * 
	 * @param pushServerList
	 */
	public static void addPushServerListWithZK(List<Map<String, String>> pushServerList) {
		log.debug("LoadBalanceManager  addPushServerListWithZK");
		// addAll does not drop duplicates, so a server that is added twice gets two slots in the
		// rotation.
		CoapLoadBalanceManager.pushServerList.addAll(pushServerList);

		for(Map<String, String> pushServerMap : pushServerList){
			log.debug("LoadBalanceManager  addPushServerListWithZK： "+pushServerMap);
		}
		resetLoadBalance();
	}
	
	/**
	 * 移除push地址列表
	 * 
	 * @param pushServerList
	 */
	public static void removePushServerListWithZK(List<Map<String,String>> pushServerList) {
		log.debug("LoadBalanceManager  removePushServerListWithZK");
		// removeAll matches whole maps by equals, so every key and value must match, including
		// mgmtHost and mgmtPort.
		CoapLoadBalanceManager.pushServerList.removeAll(pushServerList);
		resetLoadBalance();
	}
	
	/**
	 * 重设负载均衡对象
	 */
	private static synchronized void resetLoadBalance() {
		List<InetSocketAddress> pushServerAddresses  = new ArrayList<InetSocketAddress>();
		for(Map<String, String> pushServerMap : pushServerList){
			InetSocketAddress address = new InetSocketAddress(pushServerMap.get("host"), Integer.valueOf(pushServerMap.get("port")));
			pushServerAddresses.add(address);
		}
		loadBalanceHelper = new LoadBalanceHelper<InetSocketAddress>(loadBalanceType, pushServerAddresses);
	}
	
	/**
	 * 删除push服务器地址
	 * 
	 * @param address
	 */
	public static void deletePushServer(InetSocketAddress address) {
		log.debug("LoadBalanceManager  deletePushServer");
		// The address leaves the detector first, then its entry is removed from the balancer list.
		ServerDetector.removeAddress(address);
		try{
			List<Map<String, String>> pushServerList = CoapLoadBalanceManager.takePushServerListWithZK();
			for(Map<String, String> pushServerMap : pushServerList){
				if (!address.getAddress().getHostAddress().equals(pushServerMap.get("host")) ||!String.valueOf(address.getPort()).equals(pushServerMap.get("port"))){			
					continue;
				}

				List<Map<String, String>> pushServer = new ArrayList<Map<String,String>>();
				pushServer.add(pushServerMap);
				removePushServerListWithZK(pushServer);
				// The loop stops after the first match, so each call removes at most one entry.
				break;
			}
		}catch(Exception e){
			log.error("删除coap服务失败："+e.getMessage());
		}
	}
	

	public static InetSocketAddress getPushAddress(String clientId){
		return loadBalanceHelper.getAddresses(clientId);
	}

	public static  Map<String,String> getServerMapping() throws  Exception{
		return serverMapping;
	}

	public static void addServerMapping(String intraIp,String interIp){
		serverMapping.put(intraIp,interIp);
	}

	public static void removeServerMapping(String intraIp,String interIp){
		// The two-argument remove deletes the key only while it still maps to interIp.
		serverMapping.remove(intraIp,interIp);
	}

	/**
	 * This removes the ZooKeeper nodes but leaves the local serverMapping entries in place.
	 */
	public static void resetServerMapping() throws Exception{
		IZkClient client = ZkClientFactory.getZkClient("push");
		Map<String,String> serverMapping = getServerMapping();
		for (Map.Entry<String, String> pushServerMap : serverMapping.entrySet()) {
			client.delete(OperType.ServerMapping,pushServerMap.getKey());
		}
	}
}
