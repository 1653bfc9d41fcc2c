/* Stand-in for the vendor's com.pelmerio.j2ee.servlet.server.http.ServletHttpServerContext (not in this
 * repository): the server context of a dispatcher servlet; resources come from its servlet context. */
package com.pelmerio.j2ee.servlet.server.http;

import com.pelmerio.commons.services.AbstractHttpServerContext;

import java.net.MalformedURLException;

import javax.servlet.ServletContext;

public class ServletHttpServerContext extends AbstractHttpServerContext {
	private final ServletContext servletContext;

	public ServletHttpServerContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	protected Object _findResource(String name) {
		try {
			return servletContext != null ? servletContext.getResource("/" + name) : null;
		} catch(MalformedURLException ex) {
			return null;
		}
	}
}
