/*
 * Stand-in for the vendor's com.pelmerio.commons.platform.ManagedBeansService (not in this
 * repository): the managed beans of one extension loader, defined by its ManagedBeansExtensions
 * (e.g. pelmerio-beans.xml). A "global" bean is created once per type and name and shared by every
 * loader (so an application and the replicator use the same JSON store bean); a "none" bean is
 * created on each lookup.
 */
package com.pelmerio.commons.platform;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.beans.ManagedBeansExtension;
import com.pelmerio.commons.platform.beans.ManagedBeansExtension.Bean;
import com.pelmerio.commons.platform.impl.ExtensionLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagedBeansService {

	private final ExtensionLoader loader;
	private static final Map<String,Object> globals = new HashMap<String,Object>();

	public ManagedBeansService(ExtensionLoader loader) {
		this.loader = loader;
	}

	/**
	 * The bean of that name and type (a null type matches any), or null when none is defined or
	 * it can't be created (the error is logged).
	 */
	public Object getUnchecked(String type, String name) {
		for(Bean bean : beans()) {
			if(bean.name.equals(name) && (type==null || type.equals(bean.type))) {
				try {
					return get(bean);
				} catch(Exception ex) {
					Platform.log(ex, "Cannot create the managed bean {0} ({1})", name, bean.className); //$NON-NLS-1$
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * The names of the beans of that type, in definition order. The callers pass a flag whose
	 * meaning they don't show; every bean of the type is listed either way.
	 */
	public String[] enumerate(String type, boolean flag) {
		List<String> names = new ArrayList<String>();
		for(Bean bean : beans()) {
			if(type.equals(bean.type) && !names.contains(bean.name)) {
				names.add(bean.name);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	private List<Bean> beans() {
		List<Bean> result = new ArrayList<Bean>();
		for(ManagedBeansExtension ext : loader.findExtensions(ManagedBeansExtension.class)) {
			result.addAll(ext.getBeans());
		}
		return result;
	}

	private Object get(Bean bean) throws Exception {
		if("none".equals(bean.scope)) { //$NON-NLS-1$
			return bean.create();
		}
		String key = bean.type+"/"+bean.name; //$NON-NLS-1$
		synchronized(globals) {
			Object o = globals.get(key);
			if(o==null) {
				o = bean.create();
				globals.put(key, o);
			}
			return o;
		}
	}
}
