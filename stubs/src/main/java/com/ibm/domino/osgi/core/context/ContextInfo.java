/* Stand-in for IBM's com.ibm.domino.osgi.core.context.ContextInfo (not in this repository): the Notes session and
 * database of the current request. Inside an NSF application (a NotesContext on the thread) they are that
 * context's; inside another HTTP request (the server stand-in sets the thread's user, C.getThreadUser) the
 * session is a new one of that user (NotesFactory.createSession opens it for the thread's user); outside any
 * request both are null. A Notes failure is rethrown unchecked. */
package com.ibm.domino.osgi.core.context;

import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.pelmerio.domino.napi.c.C;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

public class ContextInfo {
	public static Session getUserSession() {
		try {
			NotesContext ctx = NotesContext.getCurrentUnchecked();
			if(ctx != null) {
				return ctx.getCurrentSession();
			}
			return C.getThreadUser() != null ? NotesFactory.createSession() : null;
		} catch(NotesException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static Database getUserDatabase() {
		try {
			NotesContext ctx = NotesContext.getCurrentUnchecked();
			return ctx != null ? ctx.getCurrentDatabase() : null;
		} catch(NotesException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
