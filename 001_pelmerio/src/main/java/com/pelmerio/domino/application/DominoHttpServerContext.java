/*
 * Serves static resources for the Domino application from its resource bundles, and falls back to
 * the inherited lookup when no bundle has the name. The constructor works out once per bundle
 * where "PELMERIO-INF/resources" lives. _findResource then tries the bundles in array order and
 * returns the first entry URL found.
 */
package com.pelmerio.domino.application;

import com.pelmerio.commons.services.AbstractHttpServerContext;
import com.pelmerio.commons.util.PathUtil;

import java.net.URL;

import org.osgi.framework.Bundle;

/**
 * HTTP Server context implementation for the Pelmerio Domino application.
 */
public class DominoHttpServerContext extends AbstractHttpServerContext {
	
	private static final class ResourceBundle {
		Bundle bundle;
		String path;
		
		ResourceBundle(Bundle bundle, String path) {
			this.bundle = bundle;
			this.path = path;
		}
	}

	private PelmerioDominoApplication application;
	private ResourceBundle[] resourceBundles;
	
	public DominoHttpServerContext(PelmerioDominoApplication application) {
		this.application = application;
		setCacheSize(128);
		
		Bundle[] bundles = application.getResourcesBundles();
		resourceBundles = new ResourceBundle[bundles.length];
		for(int i=0; i<bundles.length; i++) {
			Bundle b = bundles[i];
			String path = "PELMERIO-INF/resources";
			// The checks run in this order, so a bundle with both folders uses src/main/resources;
			// with neither, the path stays relative to the bundle root.
			if(b.getEntry("src/main/resources/PELMERIO-INF")!=null) {
				path = "src/main/resources/" + path;
			} else if(b.getEntry("resources/PELMERIO-INF")!=null) {
				path = "resources/" + path;
			}
			resourceBundles[i] = new ResourceBundle(b,path);
		}
	}

	/**
	 * Application for this context.
	 */
	public PelmerioDominoApplication getApplication() {
		return application;
	}
	
	@Override
	protected Object _findResource(String name) {
		// When two bundles hold the same name, the earlier bundle wins; the superclass lookup runs
		// only after every bundle misses.
		for(int i=0; i<resourceBundles.length; i++) {
			ResourceBundle rb = resourceBundles[i];
			URL u = rb.bundle.getEntry(PathUtil.concat(rb.path, name, '/'));
			if(u!=null) {
				return u;
			}
		}
		return super._findResource(name);
	}

	public boolean supportsPelmerioLibs() {
		return true;
	}

}
