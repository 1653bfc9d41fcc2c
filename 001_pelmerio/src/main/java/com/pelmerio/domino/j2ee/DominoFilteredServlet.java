/*
 * Wraps a servlet so that each request passes through a DominoFilterEngine before it reaches that
 * servlet; lifecycle calls go to both the engine and the servlet.
 */
package com.pelmerio.domino.j2ee;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * This servlet wraps another servlet.
 * It's used to wrap the original Servlet class with filters.
 * 
 */
public class DominoFilteredServlet implements Servlet {

	private ServletConfig config;
	private Servlet servlet;
	private DominoFilterEngine filterEngine;
	
	public DominoFilteredServlet(Servlet servlet, DominoFilterEngine filters) {
		this.servlet = servlet;
		this.filterEngine = filters;
	}
	
	/**
	 * The engine starts first so listeners and filters are ready before the wrapped servlet
	 * initializes.
	 */
	public void init(ServletConfig config) throws ServletException {
		this.config = config;
		
		filterEngine.init(config);
		servlet.init(config);
	}

	/**
	 * Reverse order: the servlet is shut down before the filters and listeners around it.
	 */
	public void destroy() {
		servlet.destroy();
		filterEngine.destroy();
	}

	public ServletConfig getServletConfig() {
		return config;
	}

	public String getServletInfo() {
		return servlet.getServletInfo();
	}

	/**
	 * The engine runs the matching filters and calls the wrapped servlet at the end of the chain.
	 */
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		filterEngine.service(servlet,request,response);
	}
}
