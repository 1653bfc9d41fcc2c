/*
 * Stand-in for the vendor's com.pelmerio.runtime.util.HttpUtil (not in this repository): HTTP request
 * helpers.
 */
package com.pelmerio.runtime.util;

import javax.servlet.http.HttpServletRequest;

public class HttpUtil {

	/** The path of the request's servlet: context path then servlet path, e.g. "/app/servlet". */
	public static String getServletUrl(HttpServletRequest request) {
		return request.getContextPath()+request.getServletPath();
	}
}
