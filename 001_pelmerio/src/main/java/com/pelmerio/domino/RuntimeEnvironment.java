package com.pelmerio.domino;

import com.pelmerio.commons.util.StringUtil;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Represents an environment in which Pelmerio might be running.
 */
public enum RuntimeEnvironment {
	/** The OSGi server-side Domino bundle environment */
	DOMINO_OSGI,
	/** A Tycho-configured development environment */
	TYCHO,
	/** An ICS Notes client */
	NOTES,
	
	/** An unknown environment */
	UNKNOWN;

	/**
	 * Set only by init(). Both stay false until it runs.
	 */
	private static boolean isTycho = false;
	private static boolean isNotes = false;
	
	/*package*/ static void init(BundleContext bundleContext) {
		// Check to see if this is an ICS client
		IProduct product = Platform.getProduct();
		if(product!=null) {
			String id = StringUtil.toString(product.getId());
			// A Notes client returns early, so the Tycho scan is skipped and at most one flag is
			// set.
			if(id.startsWith("com.ibm.rcp.personality.framework.RCPProduct")) { //$NON-NLS-1$
				isNotes = true;
				return;
			}
		}
		
		// If it's not that, check to see if the Tycho bundle is in use
		for(Bundle bundle : bundleContext.getBundles()) {
			String symbolicName = bundle.getSymbolicName();
			if(symbolicName!=null && symbolicName.startsWith("org.eclipse.tycho")) { //$NON-NLS-1$
				isTycho = true;
				break;
			}
		}
	}
	
	/**
	 * @return the current {@link RuntimeEnvironment}
	 */
	public static RuntimeEnvironment current() {
		// Checked in this order: Tycho, then Notes, then whether the Activator exists.
		if(isTycho) {
			return TYCHO;
		}
		if(isNotes) {
			return NOTES;
		}
		if(Activator.getDefault()!=null) {
			return DOMINO_OSGI;
		}
		return UNKNOWN;
	}
}
