/*
 * Stand-in for the vendor's com.pelmerio.commons.platform.impl.ExtensionLoader (not in this
 * repository): the plug-ins of one context and what they give, cached per loader.
 * findExtensions(c) lists what every available plug-in adds for c. getService(c) is the service
 * registered for c, else the first non-null findDefaultService(c) of the plug-ins, else the
 * platform's own default (console LogService, TaskScheduler, DefaultTaskExecutorService,
 * ManagedBeansService); it is kept as this loader's singleton.
 */
package com.pelmerio.commons.platform.impl;

import com.pelmerio.commons.log.ConsoleLogServiceImpl;
import com.pelmerio.commons.log.LogService;
import com.pelmerio.commons.platform.ManagedBeansService;
import com.pelmerio.commons.tasks.TaskExecutorService;
import com.pelmerio.commons.tasks.impl.DefaultTaskExecutorService;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ExtensionLoader {

	private List<PluginImpl> plugins;
	private boolean loading;
	private final List<PluginImpl> registered = new ArrayList<PluginImpl>();
	private final ConcurrentHashMap<Class<?>,List<?>> extensions = new ConcurrentHashMap<Class<?>,List<?>>();
	private final Map<Class<?>,Object> registeredServices = new ConcurrentHashMap<Class<?>,Object>();
	private final ConcurrentHashMap<Class<?>,Object> services = new ConcurrentHashMap<Class<?>,Object>();

	/** The plug-ins this loader finds by itself, read once. */
	protected abstract List<PluginImpl> loadPlugins();

	/** The plug-ins available here: the found ones, then the registered ones. */
	private synchronized List<PluginImpl> getPlugins() {
		if(plugins==null) {
			if(loading) {
				// Asked again while loading (a plug-in logs): only the registered ones so far
				return new ArrayList<PluginImpl>(registered);
			}
			loading = true;
			try {
				plugins = new ArrayList<PluginImpl>(loadPlugins());
			} finally {
				loading = false;
			}
		}
		List<PluginImpl> result = new ArrayList<PluginImpl>();
		for(PluginImpl p : plugins) {
			if(p.isAvailableInContext(this)) {
				result.add(p);
			}
		}
		for(PluginImpl p : registered) {
			if(p.isAvailableInContext(this)) {
				result.add(p);
			}
		}
		return result;
	}

	/** Adds a plug-in of that class, unless this loader already has one; later lookups see it. */
	public synchronized void registerPlugin(Class<? extends PluginImpl> clazz) {
		for(PluginImpl p : getPlugins()) {
			if(p.getClass()==clazz) {
				return;
			}
		}
		try {
			registered.add(clazz.newInstance());
		} catch(ReflectiveOperationException ex) {
			throw new IllegalArgumentException("Cannot create plug-in "+clazz.getName(), ex); //$NON-NLS-1$
		}
		// Services already given stay this loader's singletons
		extensions.clear();
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findExtensions(Class<T> clazz) {
		List<T> list = (List<T>)extensions.get(clazz);
		if(list==null) {
			boolean complete = isLoaded();
			List<Object> found = new ArrayList<Object>();
			for(PluginImpl p : getPlugins()) {
				p.findExtensions(clazz, found);
			}
			list = (List<T>)Collections.unmodifiableList(found);
			if(complete) {
				List<T> previous = (List<T>)extensions.putIfAbsent(clazz, list);
				if(previous!=null) {
					list = previous;
				}
			}
		}
		// A copy each call: callers may sort or change their list
		return new ArrayList<T>(list);
	}

	public <T> void registerService(Class<T> clazz, T service) {
		registeredServices.put(clazz, service);
	}

	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> clazz) {
		Object service = registeredServices.get(clazz);
		if(service==null) {
			service = services.get(clazz);
		}
		if(service==null) {
			boolean complete = isLoaded();
			for(PluginImpl p : getPlugins()) {
				service = p.findDefaultService(clazz);
				if(service!=null) {
					break;
				}
			}
			if(service==null) {
				service = platformDefault(clazz);
			}
			if(service!=null && complete) {
				Object previous = services.putIfAbsent(clazz, service);
				if(previous!=null) {
					service = previous;
				}
			}
		}
		return (T)service;
	}

	private synchronized boolean isLoaded() {
		if(plugins==null && !loading) {
			getPlugins();
		}
		return plugins!=null;
	}

	private Object platformDefault(Class<?> clazz) {
		if(clazz==LogService.class) {
			return new ConsoleLogServiceImpl();
		} else if(clazz==TaskScheduler.class) {
			return new TaskScheduler();
		} else if(clazz==TaskExecutorService.class) {
			return new DefaultTaskExecutorService();
		} else if(clazz==ManagedBeansService.class) {
			return new ManagedBeansService(this);
		}
		return null;
	}
}
