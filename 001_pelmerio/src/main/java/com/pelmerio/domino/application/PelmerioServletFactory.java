/*
 * Registers a PelmerioApplicationServlet subclass under a path, and after the module initializes,
 * fixes that servlet's JSON store URL from the module name and the path info.
 */
package com.pelmerio.domino.application;

import com.pelmerio.commons.Platform;
import com.ibm.designer.runtime.domino.adapter.ComponentModule;
import com.ibm.xsp.extlib.servlet.ServletFactory;

import javax.servlet.ServletException;

public abstract class PelmerioServletFactory extends ServletFactory {	

	public PelmerioServletFactory(String pathInfo, Class<? extends PelmerioApplicationServlet> servletClass) {
		super(pathInfo, servletClass.getName(), "Playground Pelmerio Servlet");
	}


	@Override
	public void init(ComponentModule module) {
		super.init(module);
		try {
			// A ServletException while getting the servlet is only logged, so module init still
			// completes.
			PelmerioApplicationServlet servlet = (PelmerioApplicationServlet)getServlet();
			
			// Complete the initialization of the app
			servlet.initPelmerioPath(module.getModuleName(),getPathInfo1());
				
		} catch(ServletException ex) {
			Platform.log(ex);
		}

	}
}
