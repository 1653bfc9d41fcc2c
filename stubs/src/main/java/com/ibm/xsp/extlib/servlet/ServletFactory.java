/* Stand-in for IBM's com.ibm.xsp.extlib.servlet.ServletFactory (not in this repository): the extension library's
 * factory of a servlet served inside an NSF application at <database>/xsp/<path info>. The XPages runtime (here
 * the server stand-in) calls init with the application's module and hands the requests below
 * <database>/<getPathInfo1()> to getServlet(),
 * which is created and initialized on first use with the module's class loader and servlet context. */
package com.ibm.xsp.extlib.servlet;

import com.ibm.designer.runtime.domino.adapter.ComponentModule;
import com.ibm.designer.runtime.domino.bootstrap.util.EmptyEnumeration;
import com.ibm.domino.xsp.module.nsf.NSFComponentModule;

import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public abstract class ServletFactory {
	private final String pathInfo;
	private final String servletClassName;
	private final String servletName;
	private ComponentModule module;
	private Servlet servlet;

	public ServletFactory(String pathInfo, String servletClassName, String servletName) {
		this.pathInfo = pathInfo;
		this.servletClassName = servletClassName;
		this.servletName = servletName;
	}

	public void init(ComponentModule module) {
		this.module = module;
	}

	/** The path below <database>/ that this factory's servlet serves: xsp/<path info>. */
	public String getPathInfo1() {
		return "xsp/" + pathInfo;
	}

	public synchronized Servlet getServlet() throws ServletException {
		if(servlet == null) {
			final ServletContext ctx = module instanceof NSFComponentModule ? ((NSFComponentModule)module).getServletContext() : null;
			ClassLoader cl = module instanceof NSFComponentModule ? ((NSFComponentModule)module).getModuleClassLoader() : getClass().getClassLoader();
			Servlet s;
			try {
				s = (Servlet)Class.forName(servletClassName, true, cl).newInstance();
			} catch(Exception ex) {
				throw new ServletException("Cannot create servlet " + servletClassName, ex);
			}
			s.init(new ServletConfig() {
				@Override
				public String getServletName() {
					return servletName;
				}

				@Override
				public ServletContext getServletContext() {
					return ctx;
				}

				@Override
				public String getInitParameter(String name) {
					return null;
				}

				@SuppressWarnings("unchecked")
				@Override
				public Enumeration<String> getInitParameterNames() {
					return (Enumeration<String>)(Enumeration<?>)EmptyEnumeration.getInstance();
				}
			});
			servlet = s;
		}
		return servlet;
	}
}
