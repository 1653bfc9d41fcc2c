/*
 * Stand-in for the vendor's com.pelmerio.commons.platform.beans.ManagedBeansExtension (not in this
 * repository): an extension that defines managed beans; ManagedBeansService creates them.
 */
package com.pelmerio.commons.platform.beans;

import com.pelmerio.commons.util.ParameterProcessor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface ManagedBeansExtension {

	/** The beans this extension defines, read on first call. */
	List<Bean> getBeans();

	/**
	 * One bean definition: an optional type, a name, a class, a scope ("global": one instance per
	 * service, or "none": a new one on each lookup) and property values (String or List of String).
	 */
	class Bean {
		public final String type;
		public final String name;
		public final String className;
		public final String scope;
		public final ClassLoader classLoader;
		public final Map<String,Object> properties = new LinkedHashMap<String,Object>();

		public Bean(String type, String name, String className, String scope, ClassLoader classLoader) {
			this.type = type;
			this.name = name;
			this.className = className;
			this.scope = scope;
			this.classLoader = classLoader;
		}

		/** A new instance by the public no-argument constructor, each property set by its setter. */
		public Object create() throws Exception {
			Object bean = Class.forName(className, true, classLoader).newInstance();
			for(Map.Entry<String,Object> e : properties.entrySet()) {
				Method setter = findSetter(bean.getClass(), e.getKey());
				setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
			}
			return bean;
		}

		private static Method findSetter(Class<?> c, String property) {
			String name = "set"+Character.toUpperCase(property.charAt(0))+property.substring(1); //$NON-NLS-1$
			for(Method m : c.getMethods()) {
				if(m.getName().equals(name) && m.getParameterTypes().length==1) {
					return m;
				}
			}
			throw new IllegalArgumentException("No setter "+name+" in "+c.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		/** A property value for a setter taking that type; ${name} references are resolved first. */
		private static Object convert(Object value, Class<?> type) {
			if(value instanceof List) {
				List<String> list = new ArrayList<String>();
				for(Object o : (List<?>)value) {
					list.add(ParameterProcessor.processProperties((String)o));
				}
				return type.isArray() ? list.toArray(new String[list.size()]) : list;
			}
			String s = ParameterProcessor.processProperties((String)value);
			if(type==int.class || type==Integer.class) {
				return Integer.valueOf(s.trim());
			} else if(type==long.class || type==Long.class) {
				return Long.valueOf(s.trim());
			} else if(type==boolean.class || type==Boolean.class) {
				return Boolean.valueOf(s.trim());
			} else if(type==double.class || type==Double.class) {
				return Double.valueOf(s.trim());
			}
			return s;
		}
	}
}
