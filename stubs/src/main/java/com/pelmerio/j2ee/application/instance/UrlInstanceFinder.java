/* Stand-in for the vendor's com.pelmerio.j2ee.application.instance.UrlInstanceFinder (not in this repository):
 * the instance id is written in the URL as a path segment "[[id]]" (URL encoded). */
package com.pelmerio.j2ee.application.instance;

import com.pelmerio.commons.security.acl.User;
import com.pelmerio.j2ee.application.PelmerioJ2EEInstanceFinder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class UrlInstanceFinder implements PelmerioJ2EEInstanceFinder {
	@Override
	public void init(FilterConfig config) {
	}

	@Override
	public String findInstanceId(HttpServletRequest request, User user) throws ServletException {
		String uri = request.getRequestURI();
		int start = uri.indexOf("/[[");
		int end = start >= 0 ? uri.indexOf("]]", start) : -1;
		if(end < 0) {
			return null;
		}
		try {
			return URLDecoder.decode(uri.substring(start + 3, end), "utf-8");
		} catch(UnsupportedEncodingException ex) {
			throw new ServletException(ex);
		}
	}
}
