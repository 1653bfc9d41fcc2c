/*
 * Stand-in for the vendor's com.pelmerio.equinox.PelmerioEquinoxActivator (not in this repository):
 * the base of a platform bundle's activator; the platform itself needs nothing done at start or
 * stop, which its subclasses extend.
 */
package com.pelmerio.equinox;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class PelmerioEquinoxActivator implements BundleActivator {

	@Override
	public void start(BundleContext bundleContext) throws Exception {
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
	}
}
