/*
 * Registers two ZooKeeper path-cache listeners on one named client: PushServerWatcher for server
 * nodes and PushServerMappingWatcher for mapping nodes.
 */
package com.ai.ipu.dmp.coap.mgmt.listener;

import com.ai.ipu.zk.ZkClientFactory;
import com.ai.ipu.zk.impl.CuratorClient;
import com.ai.ipu.zk.util.OperType;

/**
 * 监听器注册工具类
 */
public class Listener {
	
	private Listener(){
		
	}

	/**
	 * 将路径加入监听器
	 * @param zookeeperName Zookeeper客户端名称
	 */
	public static void addListener(String zookeeperName) {

	    try{
	        // The cast requires the factory to return a CuratorClient for this name; any other
	        // type fails here and goes to the catch below.
	        CuratorClient zkClient = (CuratorClient) ZkClientFactory.getZkClient(zookeeperName);

	        // 监听接入网关节点改变
	        zkClient.addPathCacheListener(OperType.CoapServer, null, true, new PushServerWatcher());
	        
	        // 监听coap网关注册和注销事件
	        zkClient.addPathCacheListener(OperType.ServerMapping, null, true, new PushServerMappingWatcher());
	    }
	    catch(Exception e){
	        // Any failure, including the cast, reaches the caller as an unchecked exception
	        // carrying only the message text.
	        throw new RuntimeException(e.getMessage());
	    }

	}
}
