/* Stand-in for the vendor's com.pelmerio.platform.PelmerioContext (not in this repository): what a request of a
 * Pelmerio application runs with: the application, the user and the JSON store session (opened for the user
 * and instance). The current one is the top of the platform's PelmerioContextFactory stack. */
package com.pelmerio.platform;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.jsonstore.Session;

import java.io.IOException;

public class PelmerioContext {
	private final PelmerioApplication application;
	private final User user;
	private final Session session;

	public PelmerioContext(PelmerioApplication application, User user, Session session) {
		this.application = application;
		this.user = user;
		this.session = session;
	}

	/** The thread's current context, or null. */
	public static PelmerioContext get() {
		PelmerioContextFactory f = Platform.getService(PelmerioContextFactory.class);
		return f != null ? f.find() : null;
	}

	public PelmerioApplication getApplication() {
		return application;
	}

	public User getUser() {
		return user;
	}

	/** The JSON store session of the request; null when the application has no JSON store. */
	public Session getSession() throws JsonException {
		return session;
	}

	/** Ends the request's context: closes its JSON store session. */
	public void close() {
		try {
			if(session != null) {
				session.close();
			}
		} catch(IOException ex) {
			Platform.log(ex);
		}
	}
}
