/*
 * Pelmerio Domino application whose OSGi bundle is this plug-in's bundle, so Activator.instance
 * must be set before getBundle is called.
 */
package com.pelmerio.domino.xsp.application;

import com.pelmerio.domino.application.PelmerioDominoApplication;
import com.pelmerio.domino.xsp.Activator;
import com.pelmerio.platform.PelmerioManifest;

import javax.servlet.ServletContext;

import org.osgi.framework.Bundle;

public class DominoApplication extends PelmerioDominoApplication {
	
	public DominoApplication(ServletContext servletContext, PelmerioManifest appDef) {
		super(servletContext,appDef);
	}
	
	@Override
	public Bundle getBundle() {
		return Activator.instance.getBundle();
	}
}
