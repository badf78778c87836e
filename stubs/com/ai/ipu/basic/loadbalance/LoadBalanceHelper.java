package com.ai.ipu.basic.loadbalance;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's load balancer: hands out the list's entries in turn.
 */
public class LoadBalanceHelper<T> {

	public enum LoadBalanceType {
		RoundRobin
	}

	private final List<T> addresses;

	private final AtomicInteger next = new AtomicInteger();

	public LoadBalanceHelper(LoadBalanceType type, List<T> addresses) {
		this.addresses = new ArrayList<T>(addresses);
	}

	/**
	 * The key does not change the turn. Gives null for an empty list.
	 */
	public T getAddresses(String key) {
		if (addresses.isEmpty()) {
			return null;
		}
		return addresses.get(Math.floorMod(next.getAndIncrement(), addresses.size()));
	}
}
