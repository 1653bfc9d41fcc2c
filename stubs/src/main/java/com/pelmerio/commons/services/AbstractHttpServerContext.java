/* Stand-in for the vendor's com.pelmerio.commons.services.AbstractHttpServerContext (not in this repository): an
 * HttpServerContext that keeps the last lookups (found or not) in an LRU cache of setCacheSize entries. */
package com.pelmerio.commons.services;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractHttpServerContext implements HttpServerContext {
	private static final Object NONE = new Object();

	private int cacheSize;
	private final Map<String, Object> cache = new LinkedHashMap<String, Object>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
			return size() > cacheSize;
		}
	};

	public void setCacheSize(int cacheSize) {
		synchronized(cache) {
			this.cacheSize = cacheSize;
			cache.clear();
		}
	}

	@Override
	public Object findResource(String name) {
		if(cacheSize <= 0) {
			return _findResource(name);
		}
		synchronized(cache) {
			Object r = cache.get(name);
			if(r == null) {
				r = _findResource(name);
				cache.put(name, r != null ? r : NONE);
			}
			return r == NONE ? null : r;
		}
	}

	/** The lookup behind findResource; none at this level. */
	protected Object _findResource(String name) {
		return null;
	}

	@Override
	public boolean supportsPelmerioLibs() {
		return false;
	}
}
