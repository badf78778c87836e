package com.ai.ipu.zk;

import com.ai.ipu.zk.impl.CuratorClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's ZooKeeper client factory: one CuratorClient per name.
 */
public class ZkClientFactory {

	private static final Map<String, String> connectStrings = new ConcurrentHashMap<String, String>();

	private static final Map<String, IZkClient> clients = new ConcurrentHashMap<String, IZkClient>();

	/**
	 * Names the ZooKeeper connect string of a client, before its first getZkClient.
	 */
	public static void setConnectString(String name, String connectString) {
		connectStrings.put(name, connectString);
	}

	public static IZkClient getZkClient(String name) {
		return clients.computeIfAbsent(name, key -> new CuratorClient(connectStrings.get(key)));
	}
}
