/* Stand-in for the vendor's com.pelmerio.j2ee.servlet.server.servlet.ServiceDispatcherServlet (not in this
 * repository): a servlet that serves its service table. The path below the servlet (path info) is the service
 * path; the first factory that gives a service for it runs it with a ServletServiceContext, and errors become
 * JSON answers with their HTTP status (404 when no factory takes the path). */
package com.pelmerio.j2ee.servlet.server.servlet;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.j2ee.servlet.server.http.ServletHttpServerContext;
import com.pelmerio.j2ee.servlet.server.http.ServletServiceContext;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceDispatcherServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static final int HTTP_BUFFER_SIZE = 32 * 1024;

	private HttpServiceFactories serviceFactories;
	private ServletHttpServerContext serverContext;

	public ServiceDispatcherServlet() {
		this(new HttpServiceFactories());
	}

	public ServiceDispatcherServlet(HttpServiceFactories factories) {
		this.serviceFactories = factories;
	}

	@Override
	public void init() throws ServletException {
		serverContext = new ServletHttpServerContext(getServletContext());
	}

	/** A parameter of the servlet, else of its servlet context. */
	public String getInitParameter(ServletConfig config, String name) {
		String value = config.getInitParameter(name);
		if(value == null && config.getServletContext() != null) {
			value = config.getServletContext().getInitParameter(name);
		}
		return value;
	}

	public HttpServiceFactories getServiceFactories() {
		return serviceFactories;
	}

	public void setServiceFactories(HttpServiceFactories serviceFactories) {
		this.serviceFactories = serviceFactories;
	}

	public HttpServerContext getApplicationContext() {
		return serverContext;
	}

	/** The request path below the servlet. */
	protected String getRequestURI(HttpServletRequest request) {
		String pi = request.getPathInfo();
		return pi != null ? pi : "";
	}

	protected ServletServiceContext createServiceContext(ServletHttpServerContext applicationContext, String uri, HttpServletRequest request, HttpServletResponse response) {
		return new ServletServiceContext(applicationContext, uri, request, response);
	}

	/** A request that fails after the servlet set an error status (e.g. 401 before refusing a session) is answered
	 * with that status, as the Domino HTTP task keeps it, rather than with the container's 500. */
	@Override
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		try {
			super.service(request, response);
		} catch(ServletException ex) {
			HttpServletResponse resp = (HttpServletResponse)response;
			if(resp.getStatus() < 400 || resp.isCommitted()) {
				throw ex;
			}
			resp.resetBuffer();
			new ServletServiceContext(null, null, (HttpServletRequest)request, resp).emitException(new HttpServiceError(ex, resp.getStatus(), ex.getMessage()));
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setBufferSize(HTTP_BUFFER_SIZE);
		ServletServiceContext context = createServiceContext(serverContext, getRequestURI(request), request, response);
		try {
			AbstractHttpServiceContext.push(context);
			try {
				service(context, getServiceFactories());
			} finally {
				AbstractHttpServiceContext.pop();
			}
		} catch(Throwable ex) {
			context.emitException(ex);
		} finally {
			context.close();
		}
	}

	/** Runs the service that the factories (this servlet's when null) give for the context's path. */
	protected void service(AbstractHttpServiceContext context, HttpServiceFactories factories) throws ServletException, IOException {
		try {
			HttpService service = (factories != null ? factories : getServiceFactories()).findService(context);
			if(service == null) {
				throw HttpServiceError.errorNotFound(null, "No service for path {0}", context.getPath());
			}
			service.service(context);
		} catch(JsonException ex) {
			throw new ServletException(ex.getMessage(), ex);
		}
	}
}
