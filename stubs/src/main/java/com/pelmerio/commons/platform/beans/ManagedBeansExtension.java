/*
 * Stand-in for the vendor's com.pelmerio.commons.platform.beans.ManagedBeansExtension (not in this
 * repository): an extension that defines managed beans; ManagedBeansService creates them.
 */
package com.pelmerio.commons.platform.beans;

import com.pelmerio.commons.util.ParameterProcessor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface ManagedBeansExtension {

	/** The beans this extension defines, read on first call. */
	List<Bean> getBeans();

	/**
	 * One bean definition: an optional type, a name, a class, a scope ("global": one instance per
	 * service, or "none": a new one on each lookup) and property values.
	 */
	class Bean {
		public final String type;
		public final String name;
		public final String className;
		public final String scope;
		public final ClassLoader classLoader;
		public final Map<String,String> properties = new LinkedHashMap<String,String>();

		public Bean(String type, String name, String className, String scope, ClassLoader classLoader) {
			this.type = type;
			this.name = name;
			this.className = className;
			this.scope = scope;
			this.classLoader = classLoader;
		}

		/**
		 * A new instance by the public no-argument constructor, each property given to its String
		 * setter with ${name} references resolved.
		 */
		public Object create() throws Exception {
			Object bean = Class.forName(className, true, classLoader).newInstance();
			for(Map.Entry<String,String> e : properties.entrySet()) {
				String setter = "set"+Character.toUpperCase(e.getKey().charAt(0))+e.getKey().substring(1); //$NON-NLS-1$
				bean.getClass().getMethod(setter, String.class).invoke(bean, ParameterProcessor.processProperties(e.getValue()));
			}
			return bean;
		}
	}
}
