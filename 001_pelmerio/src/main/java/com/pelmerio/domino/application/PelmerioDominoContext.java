/*
 * Per-request context that adds a Domino user session to the J2EE context; the servlet creates one
 * for each request, pushes it on the context factory and closes it afterwards.
 */
package com.pelmerio.domino.application;

import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserContextFactory;
import com.pelmerio.j2ee.application.PelmerioJ2EEContext;
import com.pelmerio.platform.PelmerioContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Pelmerio context in a Domino application.
 */
public final class PelmerioDominoContext extends PelmerioJ2EEContext {
	
	/**
	 * Whatever createDominoSession returned for this request, so an override may supply a
	 * different session.
	 */
	private lotus.domino.Session dominoSession;

	/**
	 * Casts the current context; a context of any other type makes this throw ClassCastException.
	 */
	public static PelmerioDominoContext get() {
		return (PelmerioDominoContext)PelmerioContext.get();
	}
	
	public PelmerioDominoContext(PelmerioDominoApplication application, HttpServletRequest request, HttpServletResponse response, User user, UserContextFactory userFactory, String instanceId, com.pelmerio.jsonstore.Session session, lotus.domino.Session dominoSession) {
		super(application, request, response, user, userFactory, instanceId, session);
		this.dominoSession = dominoSession;
	}
	
	@Override
	public PelmerioDominoApplication getApplication() {
		return (PelmerioDominoApplication)super.getApplication();
	}
	
	public lotus.domino.Session getDominoSession() {
		return dominoSession;
	}
}
