/*
 * Stand-in for the vendor's com.pelmerio.commons.preferences.impl.DefaultPreferencesService (not in
 * this repository): the platform's default PreferencesService.
 */
package com.pelmerio.commons.preferences.impl;

import com.pelmerio.commons.preferences.PreferencesService;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultPreferencesService implements PreferencesService {
	/** Kept in memory for the server's run, shared by all instances. */
	private static final Map<String,Map<String,Object>> preferences = new ConcurrentHashMap<String,Map<String,Object>>();

	@Override
	public Map<String,Object> getPreferences(String user) {
		Map<String,Object> p = preferences.get(user);
		return p!=null ? new TreeMap<String,Object>(p) : new TreeMap<String,Object>();
	}

	@Override
	public void setPreference(String user, String key, Object value) {
		Map<String,Object> p = preferences.computeIfAbsent(user, u -> new ConcurrentHashMap<String,Object>());
		if(value==null) {
			p.remove(key);
		} else {
			p.put(key, value);
		}
	}
}
