package com.ai.ipu.zk;

import com.ai.ipu.zk.util.OperType;

/**
 * Stand-in for the maker's ZooKeeper client interface.
 */
public interface IZkClient {

	/**
	 * Deletes the node named by the key under the type's path.
	 */
	void delete(OperType type, String key) throws Exception;
}
