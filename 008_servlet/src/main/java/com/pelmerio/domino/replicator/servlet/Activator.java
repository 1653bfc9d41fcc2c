/*
 * OSGi bundle activator that keeps the bundle context in a static field between start and stop so
 * static helpers can read bundle headers. getVersion returns the Bundle-Version header, or null
 * before start or after stop. start also sets the shared logger and logs an initialization line.
 * buildDSSFactory supplies the synchronization factory used by the replicator servlet's
 * no-argument constructor.
 */
package com.pelmerio.domino.replicator.servlet;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.Lic;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.DominoDatabaseAdapterFactory;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.servlet.DominoSynchronizationServiceFactory;
import com.pelmerio.domino.replicator.ReplicatorAPI;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	/**
	 * Shared by all static helpers; it is null until start runs and again after stop.
	 */
	private static BundleContext context;

	public static BundleContext getContext() {
		return context;
	}

	/**
	 * Return the version.
	 */
	public static String getVersion() {
		if (context==null)
			return null;
		// The header is read with this bundle's own permissions, so callers lacking them can still
		// get the version.
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				return context.getBundle().getHeaders().get("Bundle-Version");
			}
		});
	}
	public static Logger log;

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		// Any Throwable is printed to stderr instead of thrown, so a failure while reading license
		// or configuration does not stop the bundle from starting.
		try {
			context = bundleContext;
			log = ReplicatorLog.REPLICATOR_SERVICE;
			
			Platform.log("Initializing Replicator Plugin ({0}, configuration database {1}, version {2})",
					new Object[]{StringUtil.trim(Lic.getLicenseText()),ReplicatorAPI.getActiveAdminDatabasePath(),StringUtil.toString(bundleContext.getBundle().getHeaders().get("Bundle-Version"))});
		} catch(Throwable t) {
			System.err.println("Encountered exception initializing platform!");
			t.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		// Only the context is cleared; log keeps the logger set by start.
		context = null;
	}

	public static DominoSynchronizationServiceFactory buildDSSFactory() {
		return new DominoSynchronizationServiceFactory(new DominoDatabaseAdapterFactory());
	}
}
