/* Stand-in for the vendor's com.pelmerio.j2ee.servlet.chunk.ChunkedServletFilter (not in this repository): gives
 * the servlet the decoded body of a request sent with "Transfer-Encoding: chunked" (init parameter
 * handleRequest, default true). Responses need no work here: the container chunks any answer sent without a
 * length, so handleResponse has nothing to switch. */
package com.pelmerio.j2ee.servlet.chunk;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChunkedServletFilter implements Filter {
	private boolean handleRequest = true;

	@Override
	public void init(FilterConfig config) throws ServletException {
		String v = config.getInitParameter("handleRequest");
		if(v != null) {
			handleRequest = Boolean.parseBoolean(v);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if(handleRequest && request instanceof HttpServletRequest) {
			HttpServletRequest r = (HttpServletRequest)request;
			String te = r.getHeader("Transfer-Encoding");
			if(te != null && te.toLowerCase().contains("chunked")) {
				request = createChunkedRequestWrapper(r, (HttpServletResponse)response);
			}
		}
		chain.doFilter(request, response);
	}

	protected ChunkedServletRequestWrapper createChunkedRequestWrapper(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		return new ChunkedServletRequestWrapper(httpRequest);
	}

	@Override
	public void destroy() {
	}
}
