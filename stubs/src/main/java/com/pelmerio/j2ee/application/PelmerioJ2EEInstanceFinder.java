/* Stand-in for the vendor's com.pelmerio.j2ee.application.PelmerioJ2EEInstanceFinder (not in this repository):
 * finds the JSON store instance a request works on; configured like a servlet filter. */
package com.pelmerio.j2ee.application;

import com.pelmerio.commons.security.acl.User;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public interface PelmerioJ2EEInstanceFinder {
	void init(FilterConfig config) throws ServletException;

	/** The instance id for the request, or null for none. */
	String findInstanceId(HttpServletRequest request, User user) throws ServletException;
}
