/* Stand-in for the vendor's com.pelmerio.j2ee.servlet.server.http.ServletServiceContext (not in this repository):
 * the service context of a servlet request. The application context is taken for the vendor's signature: the
 * stand-in's resource services hold their own server context. */
package com.pelmerio.j2ee.servlet.server.http;

import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpServerContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletServiceContext extends AbstractHttpServiceContext {
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public ServletServiceContext(HttpServerContext applicationContext, String uri, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		super(uri);
		this.request = httpRequest;
		this.response = httpResponse;
	}

	public HttpServletRequest getHttpRequest() {
		return request;
	}

	@Override
	public String getHttpMethod() {
		return request.getMethod();
	}

	@Override
	public String getQueryParameterString(String name) {
		return request.getParameter(name);
	}

	@Override
	public Map<String, Object> getRequestAttributes() {
		return attributes;
	}

	@Override
	public InputStream getRequestInputStream() throws IOException {
		return request.getInputStream();
	}

	@Override
	public void setResponseStatus(int status) {
		response.setStatus(status);
	}

	@Override
	public void setResponseHeader(String name, String value) {
		response.setHeader(name, value);
	}

	@Override
	public void setResponseContentType(String contentType) {
		response.setContentType(contentType);
	}

	@Override
	protected OutputStream openResponseOutputStream() throws IOException {
		return response.getOutputStream();
	}

	@Override
	protected boolean isResponseCommitted() {
		return response.isCommitted();
	}
}
