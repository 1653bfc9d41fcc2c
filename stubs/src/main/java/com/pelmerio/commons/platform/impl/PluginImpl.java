/*
 * Stand-in for the vendor's com.pelmerio.commons.platform.impl.PluginImpl (not in this repository):
 * the base of a platform plug-in. A plug-in adds extensions for a requested class and may give the
 * default implementation of a service; it may restrict itself to some extension loaders.
 */
package com.pelmerio.commons.platform.impl;

import com.pelmerio.commons.Platform;

import java.util.List;

public class PluginImpl {

	private final String name;

	public PluginImpl(String name) {
		this.name = name;
	}

	/** Adds this plug-in's extensions of that class; the base adds none. */
	public void findExtensions(Class<?> serviceClass, List<Object> extensions) {
	}

	/** The default implementation of that service, or null; the base gives none. */
	public Object findDefaultService(Class<?> serviceClass) {
		return null;
	}

	/** Whether this plug-in takes part in that loader; the base takes part everywhere. */
	public boolean isAvailableInContext(ExtensionLoader loader) {
		return true;
	}

	/** The managed bean of that name, used as a service. */
	protected Object findServiceAsBean(String beanName) {
		return Platform.getManagedBeanUnchecked(beanName);
	}

	@Override
	public String toString() {
		return getClass().getName()+" ("+name+")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
