/*
 * Resolves extension loaders by loading a factory class from a separate platform bundle when this
 * class is initialized, then passing each get() call on to that factory; if the bundle is absent
 * or the class cannot be created, initialization throws IllegalStateException.
 */
package com.pelmerio.commons.platform.bootstrap;

import com.pelmerio.commons.platform.impl.ExtensionLoader;
import com.pelmerio.commons.platform.impl.ExtensionLoaderFactory;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * This factory creates the appropriate extension loader.
 */
public class ExtensionFactory implements ExtensionLoaderFactory {
	
	private static ExtensionLoaderFactory dominoLoaderFactory;
	static {
		initDominoLoaderFactory();
	}
	private static void initDominoLoaderFactory() {
		Bundle b = Platform.getBundle("com.pelmerio.domino.platform");
		if(b!=null) {
			try {
				Class<?> clazz = b.loadClass("com.pelmerio.domino.platform.DominoExtensionLoaderFactory");
				// newInstance needs an accessible no-argument constructor, and any reflection
				// failure is wrapped in IllegalStateException.
				dominoLoaderFactory = (ExtensionLoaderFactory)clazz.newInstance();
			} catch(Exception ex) {
				throw new IllegalStateException(ex);
			}
		} else {
			throw new IllegalStateException("Cannot find Pelmerio platform bundle, com.pelmerio.domino.platform");
		}
	}
	
	@Override
	public ExtensionLoader get() {
		if(dominoLoaderFactory==null) {
			initDominoLoaderFactory();
		}
		return dominoLoaderFactory.get();
	}
}
