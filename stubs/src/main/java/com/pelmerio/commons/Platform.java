/*
 * Stand-in for the vendor's com.pelmerio.commons.Platform (not in this repository): the static entry
 * point of the platform. Every lookup asks the current ExtensionLoader, which an ExtensionLoaderFactory
 * gives. The factory is found once by class name: the parts' bootstrap factories
 * (platform.bootstrap.ExtensionFactory, then platform.bootstrap.ExtensionLoaderFactory), the first that
 * loads and instantiates; else a default factory with one shared EquinoxExtensionLoader.
 */
package com.pelmerio.commons;

import com.pelmerio.commons.log.ConsoleLogServiceImpl;
import com.pelmerio.commons.log.LogService;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.platform.ConsoleStreamService;
import com.pelmerio.commons.platform.ManagedBeansService;
import com.pelmerio.commons.platform.impl.ExtensionLoader;
import com.pelmerio.commons.platform.impl.ExtensionLoaderFactory;
import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.commons.platform.properties.PropertiesExtension;
import com.pelmerio.equinox.EquinoxExtensionLoader;

import java.io.PrintStream;
import java.util.List;

public class Platform {

	private static final String[] FACTORIES = {
		"com.pelmerio.commons.platform.bootstrap.ExtensionFactory", //$NON-NLS-1$
		"com.pelmerio.commons.platform.bootstrap.ExtensionLoaderFactory", //$NON-NLS-1$
	};

	private static ExtensionLoaderFactory factory;
	private static boolean findingFactory;
	private static final ThreadLocal<Boolean> inOutputStream = new ThreadLocal<Boolean>();
	private static final LogService fallbackLogService = new ConsoleLogServiceImpl();

	/** The extension loader of the current context, or null while the factory is being found. */
	private static ExtensionLoader loader() {
		ExtensionLoaderFactory f;
		synchronized(Platform.class) {
			if(factory==null) {
				if(findingFactory) {
					return null;
				}
				findingFactory = true;
				try {
					factory = findFactory();
				} finally {
					findingFactory = false;
				}
			}
			f = factory;
		}
		return f.get();
	}

	private static ExtensionLoaderFactory findFactory() {
		for(String name : FACTORIES) {
			try {
				Class<?> c = Class.forName(name, true, Platform.class.getClassLoader());
				return (ExtensionLoaderFactory)c.newInstance();
			} catch(Throwable t) {
				// The platform's own log needs the factory: report straight to the error stream
				System.err.println("Platform: extension loader factory "+name+" not used: "+t); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		final ExtensionLoader shared = new EquinoxExtensionLoader();
		return new ExtensionLoaderFactory() {
			@Override
			public ExtensionLoader get() {
				return shared;
			}
		};
	}

	// ---- extensions and services

	public static <T> List<T> findExtensions(Class<T> clazz) {
		return loader().findExtensions(clazz);
	}

	public static <T> T getService(Class<T> clazz) {
		return loader().getService(clazz);
	}

	public static <T> void registerService(Class<T> clazz, T service) {
		loader().registerService(clazz, service);
	}

	public static void registerPlugin(Class<? extends PluginImpl> clazz) {
		loader().registerPlugin(clazz);
	}

	/** Creates an object of that class name with its public no-argument constructor. */
	public static Object createInstance(String className) throws ReflectiveOperationException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			return Class.forName(className, true, cl!=null ? cl : Platform.class.getClassLoader()).newInstance();
		} catch(ClassNotFoundException ex) {
			return Class.forName(className).newInstance();
		}
	}

	// ---- managed beans and properties

	public static ManagedBeansService getManagedBeansService() {
		return getService(ManagedBeansService.class);
	}

	/** The bean of that name (of any type), or null when none is defined or it can't be created. */
	public static Object getManagedBeanUnchecked(String name) {
		return getManagedBeansService().getUnchecked(null, name);
	}

	/** A property from the PropertiesExtensions (pelmerio.properties files), else a system property. */
	public static String getProperty(String name) {
		for(PropertiesExtension ext : findExtensions(PropertiesExtension.class)) {
			String value = ext.getProperty(name);
			if(value!=null) {
				return value;
			}
		}
		return System.getProperty(name);
	}

	// ---- console and logging

	/** The console stream: the first ConsoleStreamService extension's stream, else System.out. */
	public static PrintStream getOutputStream() {
		if(inOutputStream.get()==null) {
			inOutputStream.set(Boolean.TRUE);
			try {
				ExtensionLoader l = loader();
				if(l!=null) {
					for(ConsoleStreamService s : l.findExtensions(ConsoleStreamService.class)) {
						PrintStream out = s.getOutputStream();
						if(out!=null) {
							return out;
						}
					}
				}
			} finally {
				inOutputStream.remove();
			}
		}
		return System.out;
	}

	/** The LogService of the current context; a console one when no plug-in gives one. */
	public static LogService logService() {
		ExtensionLoader l = loader();
		LogService s = l!=null ? l.getService(LogService.class) : null;
		return s!=null ? s : fallbackLogService;
	}

	public static Logger logManager(String name) {
		return logService().getLogMgr(name);
	}

	public static void log(Throwable t) {
		logManager("Platform").e(t, String.valueOf(t)); //$NON-NLS-1$
	}

	public static void log(Throwable t, String msg, Object... params) {
		logManager("Platform").e(t, msg, params); //$NON-NLS-1$
	}

	public static void log(String msg, Object... params) {
		logManager("Platform").info(msg, params); //$NON-NLS-1$
	}
}
