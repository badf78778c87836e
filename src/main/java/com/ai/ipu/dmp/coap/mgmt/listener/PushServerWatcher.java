/*
 * Keeps two views of live servers in step with ZooKeeper server nodes: the probe address set in
 * ServerDetector and the push server list in CoapLoadBalanceManager. Both are derived from the
 * node path and data via CoapZkUtil. Add registers the address for probing and adds it to the list
 * unless isExistInDetectAddress already finds it. Remove deletes from the list only on an exact
 * host and port match, and only then drops the probe address. Change replaces a list entry that
 * has the same host but a different port.
 */
package com.ai.ipu.dmp.coap.mgmt.listener;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.dmp.coap.mgmt.a.ServerDetector;
import com.ai.ipu.dmp.coap.mgmt.util.CoapLoadBalanceManager;
import com.ai.ipu.dmp.coap.mgmt.util.CoapZkUtil;
import com.ai.ipu.zk.listener.AbstractEventWatcher;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;

/**
 * 监听coap接入网关机器的存活情况
 */
public class PushServerWatcher extends AbstractEventWatcher<PathChildrenCacheEvent>{

	protected final static ILogger log = IpuLoggerFactory.createLogger(PushServerWatcher.class);

	public void handleAdd(PathChildrenCacheEvent event) {

		// 提取socket地址
		InetSocketAddress net = CoapZkUtil.getSocketAddrWithZK(event.getData().getPath(), event.getData().getData());
		// 维护全局代理列表集合
		ServerDetector.addAddress(net);

		// The manager methods take a list of host/port maps, so a single node is wrapped in a
		// one-element list.
		List<Map<String, String>> pushServer = new ArrayList<>();
		// 节点注册
		Map<String, String> addrData = CoapZkUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());
		pushServer.add(addrData);
		try {
			// Skips list registration when this host and port are already known, so the same node
			// is not listed twice.
			if (CoapZkUtil.isExistInDetectAddress(addrData.get("host"), addrData.get("port"))) {
				return;
			}
			CoapLoadBalanceManager.addPushServerListWithZK(pushServer);
		} catch (Exception e) {
			log.error("PushServerPathWatcher 节点注册失败：" + e.getMessage());
		}

	}

	public void handleRemove(PathChildrenCacheEvent event) {

		if (event.getData() == null){
			return;
		}
		Map<String, String> addrData = CoapZkUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());
		List<Map<String, String>> pushServer = new ArrayList<>();
		pushServer.add(addrData);
		// Records whether the list really held this node, so the probe address is kept if the node
		// was unknown or the lookup threw.
		boolean removeFlag = false;
		try {
			List<Map<String, String>> pushServerList = CoapLoadBalanceManager.takePushServerListWithZK();

			for (Map<String, String> pushServerMap : pushServerList) {
				//此处需要判断ip和port同时相等才表示同一节点
				if(addrData.get("host").equals(pushServerMap.get("host"))
						&& addrData.get("port").equals(pushServerMap.get("port"))){
					CoapLoadBalanceManager.removePushServerListWithZK(pushServer);
					removeFlag = true;
					break;
				}
			}
		} catch (Exception e) {
			log.error("PushServerPathWatcher 节点删除失败：" + e.getMessage());
		}
		//只有真正删除了才去维护代理列表集合
		if(removeFlag) {
			InetSocketAddress net = CoapZkUtil.getSocketAddrWithZK(event.getData().getPath(), event.getData().getData());
			ServerDetector.removeAddress(net);
		}
	}

	public void handleChange(PathChildrenCacheEvent event) {

		if (event.getData() == null){
			return;
		}
		Map<String, String> addrData = CoapZkUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());
		try {
			// Applies changes only to host and port pairs that are already known; otherwise the
			// event is ignored.
			if (!CoapZkUtil.isExistInDetectAddress(addrData.get("host"), addrData.get("port"))) {
				return;
			}
			List<Map<String, String>> pushServerList = CoapLoadBalanceManager.takePushServerListWithZK();
			for (Map<String, String> map : pushServerList) {
				// Same host with a different port is treated as a port move: if the list has port
				// 5683 and the node now says 5684, the 5683 entry is removed and 5684 is added.
				// Only the first such entry is replaced.
				if (addrData.get("host").equals(map.get("host"))
						&& !addrData.get("port").equals(map.get("port"))) {
					List<Map<String, String>> pushServer = new ArrayList<>();
					pushServer.add(map);
					CoapLoadBalanceManager.removePushServerListWithZK(pushServer);
					// The same list object is cleared and reused for the add call.
					pushServer.clear();
					pushServer.add(addrData);
					CoapLoadBalanceManager.addPushServerListWithZK(pushServer);
					break;
				}
			}
		} catch (Exception e) {
			log.error("PushServerPathWatcher 节点修改失败：" + e.getMessage());
		}
	}

	/**
	 * Each override casts the raw event to PathChildrenCacheEvent and delegates to its handler.
	 */
	@Override
	public void changeListener(Object obj) {
		handleChange((PathChildrenCacheEvent) obj);
	}

	@Override
	public void removeListener(Object obj) {
		handleRemove((PathChildrenCacheEvent) obj);
	}

	@Override
	public void addListener(Object obj) {
		handleAdd((PathChildrenCacheEvent) obj);
	}

}
