package com.ai.ipu.zk.listener;

/**
 * Stand-in for the maker's watcher base: T is the event type handed to the three hooks.
 */
public abstract class AbstractEventWatcher<T> {

	public abstract void addListener(Object obj);

	public abstract void removeListener(Object obj);

	public abstract void changeListener(Object obj);
}
