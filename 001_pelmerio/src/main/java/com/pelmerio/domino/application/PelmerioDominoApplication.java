/*
 * Abstract base for Domino-hosted applications that resolves the bundles holding its resources
 * once, caches them, and exposes typed views of the current application and manifest.
 */
package com.pelmerio.domino.application;

import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.application.PelmerioJ2EEApplication;
import com.pelmerio.platform.PelmerioApplication;
import com.pelmerio.platform.PelmerioManifest;

import java.util.ArrayList;

import javax.servlet.ServletContext;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * A Pelmerio application hosted in the Domino OSGi runtime, whose resources are served from the
 * bundles resolved below.
 */
public abstract class PelmerioDominoApplication extends PelmerioJ2EEApplication {
	/**
	 * Filled on the first getResourcesBundles call and then reused as is.
	 */
	private Bundle[] bundles;

	public static PelmerioDominoApplication get() {
		return (PelmerioDominoApplication)PelmerioApplication.get();
	}

	public PelmerioDominoApplication(ServletContext context, PelmerioManifest manifest) {
		super(context, manifest);
	}
	
	public abstract Bundle getBundle();
	
	public final Bundle[] getResourcesBundles() {
		if(bundles==null) {
			// Each name is looked up in the OSGi runtime and missing ones are logged and dropped;
			// names {"a","b"} with only "a" installed give one bundle. With no names, the result
			// is only the application's own bundle.
			String[] bndNames = getResourcesBundleNames();
			if(bndNames!=null) {
				ArrayList<Bundle> b = new ArrayList<Bundle>(bndNames.length);
				for(int i=0; i<bndNames.length; i++) {
					Bundle bnd = Platform.getBundle(bndNames[i]);
					if(bnd!=null) {
						b.add(bnd);
					} else {
						com.pelmerio.commons.Platform.log("Cannot find bundle {0}, application {1}",bndNames[i],getManifest().getLabel());
					}
				}				
				bundles = b.toArray(new Bundle[b.size()]);
			} else {
				bundles = new Bundle[]{getBundle()};
			}
		}
		return bundles;
	}

	/**
	 * Null selects the application's own bundle; override it to serve resources from other
	 * bundles.
	 */
	public String[] getResourcesBundleNames() {
		return null;
	}

	public ClassLoader getClassLoader() {
		return getClass().getClassLoader();
	}

	@Override
	public String toString() {
		return StringUtil.format("Domino/J2EE Application, {0}",getClass());
	}
	
	@Override
	public PelmerioDominoManifest getJ2EEManifest() {
		return (PelmerioDominoManifest)super.getJ2EEManifest();
	}
}
