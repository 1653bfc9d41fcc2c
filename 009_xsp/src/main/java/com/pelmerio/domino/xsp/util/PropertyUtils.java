package com.pelmerio.domino.xsp.util;

import com.pelmerio.commons.util.StringUtil;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

/**
* Work with properties on Java beans
*/
public enum PropertyUtils {
	;
	/**
	 * Does nothing for a null bean or empty key, and nothing if no setter accepts the value.
	 */
	public static void setProperty(final Object bean,final String key,final Object value) {
		if( bean==null || StringUtil.isEmpty(key) ) {
			return;
		}
		// doPrivileged lets the reflection run with this library's permissions when a security
		// manager is active.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				// getMethods() has no fixed order, so among overloads, which matching setter runs
				// first is not fixed.
				for(Method method:findSetters(bean,key)) {
					try {
						// A primitive parameter takes its wrapper class, e.g. int an Integer
						Class<?> cl = MethodType.methodType(method.getParameterTypes()[0]).wrap().returnType();
						// A null value goes to the first setter tried, whatever its parameter
						// type.
						if( value==null || cl.isInstance(value) ) {
							method.invoke(bean, value);
							break;
						}
					} catch (IllegalArgumentException e) {
						throw new RuntimeException(e);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					} catch (InvocationTargetException e) {
						throw new RuntimeException(e);
					}
				}
				return null;
			}
		});
	}

	/**
	* Return the value of a property of a bean, read through its getter.
	* 
	* @param bean the object holding the properties
	* @param key Key of the property we're looking for
	* @return the value, or null if the bean or key is missing or no getter exists
	*/
	public static Object getProperty(final Object bean,final String key) {
		if( bean==null || StringUtil.isEmpty(key) ) {
			return null;
		}
		return AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				Method m = findGetter(bean,key);
				if(m!=null) {
					try {
						return m.invoke(bean);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					} catch (InvocationTargetException e) {
						// Reports the cause thrown by the getter itself, not the reflection
						// wrapper.
						throw new RuntimeException(
								"InvocationTargetException when asking for '"+key+"' on an object of class "+bean.getClass().getName(),
								e.getCause() );
					}
				}
				return null;
			}
		});
	}

	/**
	 * Case-insensitive match on "get" or "is" plus the key, e.g. key "Name" matches getName() or
	 * isname(); the first one found wins.
	 */
	private static Method findGetter(Object bean,String key) {
		String lkey = key.toLowerCase();
		Method result = null;
		for(Method m:bean.getClass().getMethods()) {
			String mn = m.getName().toLowerCase();
			if( m.getParameterTypes().length!=0 ) {
				continue;
			}
			if( mn.equals("get"+lkey) || mn.equals("is"+lkey) ) {
				result = m;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns every one-argument overload named "set" plus the key, compared case-insensitively.
	 */
	private static List<Method> findSetters(Object bean,String key) {
		String lkey = key.toLowerCase();
		List<Method> result = new ArrayList<Method>();
		for(Method m:bean.getClass().getMethods()) {
			Class<?>[] cl = m.getParameterTypes();
			String mn = m.getName().toLowerCase();
			if( cl.length==1 && mn.equals("set"+lkey) ) {
				result.add(m);
			}
		}
		return result;
	}
}
