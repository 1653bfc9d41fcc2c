/* Stand-in for the vendor's com.pelmerio.j2ee.servlet.authentication.AuthenticationService (not in this
 * repository): the user of a servlet request. The container authenticates (here the server stand-in, which checks
 * basic credentials against names.nsf) and gives the name as the request's remote user; the platform's
 * UserService then gives that user (a user it does not know keeps just the name). No remote user: Anonymous. */
package com.pelmerio.j2ee.servlet.authentication;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.security.acl.impl.UserImpl;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class AuthenticationService {
	public User getUser(HttpServletRequest request) throws ServletException {
		String name = request.getRemoteUser();
		if(name == null || name.isEmpty()) {
			return new UserImpl("Anonymous", "Anonymous", null, null);
		}
		try {
			UserService users = Platform.getService(UserService.class);
			User user = users != null ? users.findUserByLoginId(name) : null;
			return user != null ? user : new UserImpl(name, name, null, null);
		} catch(UserException ex) {
			throw new ServletException("Cannot find user " + name, ex);
		}
	}
}
