/*
 * Passes each ServletContext call to a wrapped context, which may be null. With no wrapped
 * context, queries return fixed defaults (null, empty strings, empty enumerations or an empty
 * set), and logging and attribute changes do nothing.
 */
package com.pelmerio.domino.j2ee;

import com.ibm.designer.runtime.domino.bootstrap.util.EmptyEnumeration;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * A simple servlet context wrapper implementation. 
 * When no context is wrapped, default values are returned.
 * 
 */
public class DominoServletContextWrapper implements ServletContext {

	private ServletContext ctx;
	
	public DominoServletContextWrapper(ServletContext ctx) {
		this.ctx = ctx;
	}
	
	public ServletContext getWrapped() {
		return ctx;
	}
	
	public Object getAttribute(String name) {
		if(ctx==null) {
			return null;
		}
		return ctx.getAttribute(name);
	}

	/**
	 * The same shared empty enumeration is used by every method here that returns an enumeration.
	 */
	public Enumeration<?> getAttributeNames() {
		if(ctx==null) {
			return EmptyEnumeration.getInstance();
		}
		return ctx.getAttributeNames();
	}

	/**
	 * With no wrapped context, the wrapper itself stands in for any path.
	 */
	public ServletContext getContext(String uripath) {
		if(ctx==null) {
			return this;
		}
		return ctx.getContext(uripath);
	}

	public String getContextPath() {
		if(ctx==null) {
			return "";
		}
		return ctx.getContextPath();
	}

	public String getInitParameter(String name) {
		if(ctx==null) {
			return null;
		}
		return ctx.getInitParameter(name);
	}

	public Enumeration<?> getInitParameterNames() {
		if(ctx==null) {
			return EmptyEnumeration.getInstance();
		}
		return ctx.getInitParameterNames();
	}

	/**
	 * With no wrapped context the reported API version is 2.5: major 2 here, minor 5 in
	 * getMinorVersion.
	 */
	public int getMajorVersion() {
		if(ctx==null) {
			return 2;
		}
		return ctx.getMajorVersion();
	}

	/**
	 * Returns an empty string rather than null when nothing is wrapped; getRealPath, getServerInfo
	 * and getServletContextName do the same.
	 */
	public String getMimeType(String file) {
		if(ctx==null) {
			return "";
		}
		return ctx.getMimeType(file);
	}

	public int getMinorVersion() {
		if(ctx==null) {
			return 5;
		}
		return ctx.getMinorVersion();
	}

	/**
	 * Null dispatchers mean callers can't forward or include without a wrapped context.
	 */
	public RequestDispatcher getNamedDispatcher(String name) {
		if(ctx==null) {
			return null;
		}
		return ctx.getNamedDispatcher(name);
	}

	public String getRealPath(String path) {
		if(ctx==null) {
			return "";
		}
		return ctx.getRealPath(path);
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		if(ctx==null) {
			return null;
		}
		return ctx.getRequestDispatcher(path);
	}

	public URL getResource(String path) throws MalformedURLException {
		if(ctx==null) {
			return null;
		}
		return ctx.getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		if(ctx==null) {
			return null;
		}
		return ctx.getResourceAsStream(path);
	}

	public Set<?> getResourcePaths(String path) {
		if(ctx==null) {
			return Collections.emptySet();
		}
		return ctx.getResourcePaths(path);
	}

	public String getServerInfo() {
		if(ctx==null) {
			return "";
		}
		return ctx.getServerInfo();
	}

	public Servlet getServlet(String name) throws ServletException {
		if(ctx==null) {
			return null;
		}
		return ctx.getServlet(name);
	}

	public String getServletContextName() {
		if(ctx==null) {
			return "";
		}
		return ctx.getServletContextName();
	}

	public Enumeration<?> getServletNames() {
		if(ctx==null) {
			return EmptyEnumeration.getInstance();
		}
		return ctx.getServletNames();
	}

	public Enumeration<?> getServlets() {
		if(ctx==null) {
			return EmptyEnumeration.getInstance();
		}
		return ctx.getServlets();
	}

	/**
	 * Messages are dropped when nothing is wrapped.
	 */
	public void log(Exception exception, String message) {
		if(ctx==null) {
			return;
		}
		ctx.log(exception, message);
	}

	public void log(String message, Throwable throwable) {
		if(ctx==null) {
			return;
		}
		ctx.log(message, throwable);
	}

	public void log(String message) {
		if(ctx==null) {
			return;
		}
		ctx.log(message);
	}

	public void removeAttribute(String name) {
		if(ctx==null) {
			return;
		}
		ctx.removeAttribute(name);
	}

	/**
	 * With no wrapped context the value is not stored, so getAttribute still returns null for it.
	 */
	public void setAttribute(String name, Object value) {
		if(ctx==null) {
			return;
		}
		ctx.setAttribute(name,value);
	}

}
