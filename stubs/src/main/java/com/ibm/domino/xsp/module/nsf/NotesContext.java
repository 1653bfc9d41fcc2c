/* Stand-in for IBM's com.ibm.domino.xsp.module.nsf.NotesContext (not in this repository): the Notes context of a
 * thread working for an NSF application: its module, and the session of the thread's user (lotus.domino
 * NotesFactory.createSession, opened on first use and recycled by termThread). The server stand-in (or a test)
 * sets it with initThread(new NotesContext(module)) and ends it with termThread(). */
package com.ibm.domino.xsp.module.nsf;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

public class NotesContext {
	private static final ThreadLocal<NotesContext> current = new ThreadLocal<NotesContext>();

	private final NSFComponentModule module;
	private Session session;

	public NotesContext(NSFComponentModule module) {
		this.module = module;
	}

	public static NotesContext getCurrentUnchecked() {
		return current.get();
	}

	public static void initThread(NotesContext context) {
		current.set(context);
	}

	public static void termThread() {
		NotesContext ctx = current.get();
		current.remove();
		if(ctx != null && ctx.session != null) {
			try {
				ctx.session.recycle();
			} catch(NotesException ex) {
				// Already gone
			}
			ctx.session = null;
		}
	}

	public NSFComponentModule getModule() {
		return module;
	}

	public Session getCurrentSession() throws NotesException {
		if(session == null) {
			session = NotesFactory.createSession();
		}
		return session;
	}

	/** The module's database, opened with the current session; null without a module. */
	public Database getCurrentDatabase() throws NotesException {
		return module != null ? getCurrentSession().getDatabase("", module.getDatabasePath()) : null;
	}
}
