/* Stand-in for the vendor's com.pelmerio.j2ee.application.PelmerioJ2EEContext (not in this repository): the
 * Pelmerio context of a servlet request. The request, the response and the user context factory are taken for
 * the vendor's signature; the stand-in's services read the request through their service context. */
package com.pelmerio.j2ee.application;

import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserContextFactory;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.platform.PelmerioContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PelmerioJ2EEContext extends PelmerioContext {
	public PelmerioJ2EEContext(PelmerioJ2EEApplication application, HttpServletRequest request, HttpServletResponse response, User user, UserContextFactory userFactory, String instanceId, Session session) {
		super(application, user, session);
	}

	@Override
	public PelmerioJ2EEApplication getApplication() {
		return (PelmerioJ2EEApplication)super.getApplication();
	}
}
