/*
 * Starts the plug-in and sets up replicator logging once the bundle has started.
 */
package com.pelmerio.domino.replicator;

import com.pelmerio.domino.jstore.ReplicatorLog;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Any failure here is printed and swallowed, so logging setup never blocks bundle startup.
		try {
			ReplicatorLog.initLoggerConfig();
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
}
