/*
 * Adds no behavior: the constructor hands the server context, request URI, servlet request and
 * response straight to the servlet service context.
 */
package com.pelmerio.domino.application;

import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.j2ee.servlet.server.http.ServletServiceContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet service context for the Pelmerio Domino application.
 */
public class DominoServiceContext extends ServletServiceContext {
	
	public DominoServiceContext(HttpServerContext applicationContext, String uri, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		super(applicationContext,uri,httpRequest,httpResponse);
	}

}
