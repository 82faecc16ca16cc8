/*
 * Gives each thread its own name-to-object map, so attributes set in one thread are never seen by
 * another. Each map is an LRUMap, so beyond its default capacity the least recently used entries
 * are dropped.
 */
package com.hs.frmwk.hnet.transport;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

public final class TransportContext {
	private static ThreadLocal theContext = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return new LRUMap();
		}
	};
	
	private TransportContext() {
	}
	
	public static Iterator getAttributeNames() {
		return ((Map) theContext.get()).keySet().iterator();
	}
	
	public static Object getAttribute(String name) {
		return ((Map) theContext.get()).get(name);
	}
	
	/**
	 * Storing null removes the name instead of keeping a null entry.
	 */
	public static void setAttribute(String name, Object o) {
		if (o != null) {
			((Map) theContext.get()).put(name, o);
		} else {
			removeAttribute(name);
		}
	}
	
	public static void removeAttribute(String name) {
		((Map) theContext.get()).remove(name);
	}
	
	public static void removeAllAttributes() {
        ((Map) theContext.get()).clear();
    }
}
