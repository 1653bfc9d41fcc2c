/*
 * Abstract dispatcher servlet whose factories come from the parent or the constructor; setup and
 * every request run inside a push and pop pair on the extension loader stack.
 */
package com.pelmerio.domino.application;

import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.platform.DominoExtensionLoaderFactory;
import com.pelmerio.j2ee.servlet.server.servlet.ServiceDispatcherServlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Unlike PelmerioApplicationServlet, this pushes the servlet context rather than an activator onto
 * the extension loader stack, around init and around every request.
 */
public abstract class PelmerioSynchronizationServlet extends ServiceDispatcherServlet {
	
	public PelmerioSynchronizationServlet() {
	}
	
	/**
	 * Passes a prebuilt factory set straight to the parent dispatcher.
	 */
	public PelmerioSynchronizationServlet(HttpServiceFactories factories) {
		super(factories);
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		// Uses the config's context because getServletContext needs the stored config, which
		// exists only once super.init has run.
		DominoExtensionLoaderFactory.push(config.getServletContext());
		try {
			super.init(config);
		} catch(Throwable ex) {
			throw new RuntimeException(StringUtil.format("Error while initializing Pelmerio Web Application"),ex);
		} finally {
			DominoExtensionLoaderFactory.pop();
		}
	}
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Popped in finally, so a failing request still leaves the loader stack as it found it.
		DominoExtensionLoaderFactory.push(getServletContext());
		try {
			super.service(request,response);
		} finally {
			DominoExtensionLoaderFactory.pop();
		}
	}
}
