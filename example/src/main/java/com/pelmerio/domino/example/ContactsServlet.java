/*
 * The example application's servlet. getActivator returns the static ContactsActivator.instance,
 * so the activator must exist before a request arrives. getInstanceName hands the work to
 * extractInstance and rethrows any failure unchecked. Factory mounts the servlet under the name
 * "contacts".
 */
package com.pelmerio.domino.example;

import com.pelmerio.commons.security.acl.User;
import com.pelmerio.domino.application.PelmerioActivator;
import com.pelmerio.domino.application.PelmerioApplicationServlet;
import com.pelmerio.domino.application.PelmerioServletFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The example application's services, at /contacts (plugin.xml) and, through Factory, at
 * <database>/xsp/contacts in the XPages databases. The JSON store session works on the instance
 * that the instance finder reads from the URL (/contacts/[[id]]/...).
 */
public class ContactsServlet extends PelmerioApplicationServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public PelmerioActivator getActivator() {
		return ContactsActivator.instance;
	}

	@Override
	protected String getInstanceName(HttpServletRequest request, HttpServletResponse response, User user) {
		try {
			return extractInstance(request, response, user);
		} catch(Exception ex) {
			// The override declares no checked exceptions, so a failure of extractInstance is
			// rethrown unchecked, with the original exception as its cause.
			throw new IllegalArgumentException(ex);
		}
	}

	/** Mounts the servlet in an NSF application (registered in plugin.xml). */
	public static class Factory extends PelmerioServletFactory {
		public Factory() {
			super("contacts", ContactsServlet.class); //$NON-NLS-1$
		}
	}
}
