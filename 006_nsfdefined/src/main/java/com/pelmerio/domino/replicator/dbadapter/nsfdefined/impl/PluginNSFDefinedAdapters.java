/*
 * Plugin that offers an NSFDatabaseAdapterFactory whenever database adapter factories are
 * requested, and otherwise defers to PluginImpl.
 */
package com.pelmerio.domino.replicator.dbadapter.nsfdefined.impl;

import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.domino.jstore.servlet.IDatabaseAdapterFactory;

import java.util.List;

/**
 * This class provides the NSF-defined adapters plugin.
 * 
 */
public class PluginNSFDefinedAdapters extends PluginImpl {
	public PluginNSFDefinedAdapters() {
		super("NSF-Defined Adapters"); //$NON-NLS-1$
	}
	
	@Override
	public void findExtensions(Class<?> serviceClass, List<Object> extensions) {
		// Each matching request adds a new factory instance, and the superclass is still asked for
		// its own extensions.
		if(serviceClass==IDatabaseAdapterFactory.class) {
			extensions.add(new NSFDatabaseAdapterFactory());
		}
		super.findExtensions(serviceClass, extensions);
	}
}
