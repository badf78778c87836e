package com.ai.ipu.zk.impl;

import com.ai.ipu.zk.IZkClient;
import com.ai.ipu.zk.listener.AbstractEventWatcher;
import com.ai.ipu.zk.util.OperType;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * Stand-in for the maker's ZooKeeper client, over Apache Curator.
 */
public class CuratorClient implements IZkClient {

	private final CuratorFramework client;

	public CuratorClient(String connectString) {
		client = CuratorFrameworkFactory.newClient(connectString, new ExponentialBackoffRetry(1000, 3));
		client.start();
	}

	@Override
	public void delete(OperType type, String key) throws Exception {
		client.delete().forPath(type.getPath() + "/" + key);
	}

	/**
	 * Creates an ephemeral node: it goes with this client's session.
	 */
	public void create(OperType type, String key, String data) throws Exception {
		client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(type.getPath() + "/" + key, data.getBytes());
	}

	/**
	 * Watches the children of the type's path, created if missing. The callers give no subPath.
	 * Each child added, removed or updated goes to the watcher's matching hook.
	 */
	public void addPathCacheListener(OperType type, String subPath, boolean cacheData, AbstractEventWatcher<?> watcher) throws Exception {
		String path = type.getPath();
		try {
			client.create().creatingParentsIfNeeded().forPath(path);
		} catch (KeeperException.NodeExistsException e) {
			// 已存在
		}
		PathChildrenCache cache = new PathChildrenCache(client, path, cacheData);
		cache.getListenable().addListener((curator, event) -> {
			switch (event.getType()) {
			case CHILD_ADDED:
				watcher.addListener(event);
				break;
			case CHILD_REMOVED:
				watcher.removeListener(event);
				break;
			case CHILD_UPDATED:
				watcher.changeListener(event);
				break;
			default:
				break;
			}
		});
		cache.start();
	}
}
