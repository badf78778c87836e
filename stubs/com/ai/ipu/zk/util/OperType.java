package com.ai.ipu.zk.util;

/**
 * Stand-in for the maker's ZooKeeper node types, each naming its path.
 */
public enum OperType {
	CoapServer("/ipu/coap/server"),
	ServerMapping("/ipu/coap/mapping");

	private final String path;

	OperType(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
