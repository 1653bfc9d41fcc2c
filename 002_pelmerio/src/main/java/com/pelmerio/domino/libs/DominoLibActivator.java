/*
 * Plugin activator that keeps the latest constructed instance in a static field for getDefault()
 * and looks up named resources through its own class.
 */
package com.pelmerio.domino.libs;

import com.pelmerio.commons.util.PathUtil;

import java.net.URL;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class DominoLibActivator extends Plugin {

	private static DominoLibActivator plugin;

	public static DominoLibActivator getDefault() {
        return plugin;
    }
	
	public DominoLibActivator() {
        // getDefault() returns null until an instance has been constructed.
        plugin = this;
    }
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	public URL getResource(String resName) {
		// Looked up under /PELMERIO-INF/resources; returns null when absent.
		return getClass().getResource(PathUtil.concat("/PELMERIO-INF/resources",resName,'/'));
	}
}
