/* Stand-in for the vendor's com.pelmerio.j2ee.servlet.cors.CORSFilter (not in this repository): cross-origin
 * resource sharing. A request from an allowed origin (init parameter allowedOrigins, a comma separated list,
 * default "*" for any) gets the Access-Control-Allow-* headers; a preflight request (OPTIONS with
 * Access-Control-Request-Method) is answered here with 200 and does not reach the servlet. */
package com.pelmerio.j2ee.servlet.cors;

import com.pelmerio.commons.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CORSFilter implements Filter {
	private static final String METHODS = "GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS";

	private List<String> allowedOrigins = Arrays.asList("*");

	@Override
	public void init(FilterConfig config) throws ServletException {
		String v = config.getInitParameter("allowedOrigins");
		if(StringUtil.isNotEmpty(v)) {
			allowedOrigins = Arrays.asList(StringUtil.splitList(v));
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse resp = (HttpServletResponse)response;
		String origin = req.getHeader("Origin");
		if(origin != null && (allowedOrigins.contains("*") || allowedOrigins.contains(origin))) {
			resp.setHeader("Access-Control-Allow-Origin", origin);
			resp.setHeader("Access-Control-Allow-Credentials", "true");
			resp.addHeader("Vary", "Origin");
			if("OPTIONS".equalsIgnoreCase(req.getMethod()) && req.getHeader("Access-Control-Request-Method") != null) {
				resp.setHeader("Access-Control-Allow-Methods", METHODS);
				String headers = req.getHeader("Access-Control-Request-Headers");
				if(headers != null) {
					resp.setHeader("Access-Control-Allow-Headers", headers);
				}
				resp.setHeader("Access-Control-Max-Age", "86400");
				resp.setStatus(HttpServletResponse.SC_OK);
				return;
			}
		}
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
	}
}
