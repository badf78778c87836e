/*
 * Mirrors ZooKeeper mapping nodes into CoapLoadBalanceManager's server mapping, keyed by the
 * intranet IP that CoapZkUtil extracts from each node path. Added nodes are stored with the node
 * data as the value. Change and remove events act only when that IP is already a key in the
 * mapping. The three listener overrides cast the raw event and route it to the matching handler.
 */
package com.ai.ipu.dmp.coap.mgmt.listener;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.dmp.coap.mgmt.util.CoapLoadBalanceManager;
import com.ai.ipu.dmp.coap.mgmt.util.CoapZkUtil;
import com.ai.ipu.zk.listener.AbstractEventWatcher;

import java.util.Map;

import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;

/**
 * 监听coap接入网关调用关系注册/注销事件
 */
public class PushServerMappingWatcher extends AbstractEventWatcher<PathChildrenCacheEvent>{

	protected final static ILogger log = IpuLoggerFactory.createLogger(PushServerMappingWatcher.class);
	
	public void handleAdd(PathChildrenCacheEvent event) {
		
		// 维护全局代理列表集合
		String intraIp = CoapZkUtil.getIntraIpWithZK(event.getData().getPath());
		// Failures here are logged and then rethrown unchecked, so they reach the path-cache
		// listener caller, while remove and change only log them.
		try {
			CoapLoadBalanceManager.addServerMapping(intraIp, new String(event.getData().getData()));
		} catch (Exception e) {
			log.error("PushServerMappingPathWatcher 地址注册失败：" + e.getMessage());
			throw new RuntimeException(e.getMessage());
        }
		
	}

	public void handleRemove(PathChildrenCacheEvent event) {
		
		// Skip events without node data, since both the IP key and the value come from it.
		if (event.getData() == null){
			return;
		}
		
		String intraIp = CoapZkUtil.getIntraIpWithZK(event.getData().getPath());
		try {
			Map<String, String> serverMapping = CoapLoadBalanceManager.getServerMapping();

			// Searches the mapping to confirm the IP is present before removing it, passing the
			// node data as the value to remove.
			for (Map.Entry<String, String> pushServerMap : serverMapping.entrySet()) {
				if (pushServerMap.getKey().equals(intraIp)) {
				    CoapLoadBalanceManager
						.removeServerMapping(intraIp, new String(event.getData().getData()));
					break;
				}
			}
		} catch (Exception e) {
			log.error("PushServerMappingPathWatcher 删除节点失败：" + e.getMessage());
		}
		
	}

	public void handleChange(PathChildrenCacheEvent event) {
		
		if (event.getData() == null){
			return;
		}
		String intraIp = CoapZkUtil.getIntraIpWithZK(event.getData().getPath());
		try {
			Map<String, String> serverMapping = CoapLoadBalanceManager.getServerMapping();

			// A change updates only an IP that is already mapped; an unknown IP is ignored here
			// and is left for handleAdd to register.
			for (Map.Entry<String, String> pushServerMap : serverMapping.entrySet()) {
				if (pushServerMap.getKey().equals(intraIp)) {
				    CoapLoadBalanceManager
						.addServerMapping(intraIp, new String(event.getData().getData()));
					break;
				}
			}
		} catch (Exception e) {
			log.error("PushServerMappingPathWatcher 地址修改失败：" + e.getMessage());
		}
		
	}
	
    /**
     * Entry points called through AbstractEventWatcher; each casts the object to
     * PathChildrenCacheEvent, so any other type throws ClassCastException.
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
