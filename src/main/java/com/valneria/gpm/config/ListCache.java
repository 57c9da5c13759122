/*
 * Holds named string lists in a HashMap. getList returns null for an unknown name, and getMap
 * exposes the live map to package code.
 */
package com.valneria.gpm.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListCache {
	
	private Map<String,List<String>> map = null;
	
	public ListCache() {
		map = new HashMap<String,List<String>>();
	}
	
	public List<String> getList(String name) {
		if (map.containsKey(name)) {
			return map.get(name);
		}
		return null;
	}
	
	Map<String,List<String>> getMap() {
		return map;
	}
}
