/*
 * Collects static helpers used by the Domino plug-ins. The session helpers resolve the current
 * user's session from a per-thread slot, the request context or a new server session, in that
 * order, and cache a created server session on the thread. The name helpers convert between
 * LDAP-style comma names and Domino slash names. The remaining helpers resolve data-relative
 * files, build UTC formula date literals and compare design element titles and aliases.
 */
package com.pelmerio.domino.util;

import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFBase;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.ibm.domino.osgi.core.context.ContextInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import lotus.domino.Base;
import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.BundleContext;

/**
 * Static helpers for sessions, names and design elements shared by the Domino plug-ins.
 */
public enum DominoUtil {
	/**
	 * An enum with no constants cannot be instantiated, so it serves only as a holder for static
	 * methods.
	 */
	;

	/** The session that the current thread works with, set by the code that opened it. */
	private static final ThreadLocal<Session> threadSession = new ThreadLocal<Session>();

	/**
	 * Loads the Domino API for this process, so the plug-ins can open sessions from any thread.
	 */
	public static void initEnvironment(BundleContext bundleContext) throws DominoException {
		// Loading happens as a side effect of DominoAPI.get(). Failures to load surface as
		// DominoException.
		DominoAPI.get();
	}

	/** Whether the code runs in the Equinox runtime, where the extension registry is available. */
	public static boolean isEquinox() {
		return RegistryFactory.getRegistry()!=null;
	}

	// --- [Sessions]

	public static void setThreadSession(Session session) {
		// Passing null removes the entry rather than storing null, so the thread keeps no stale
		// slot.
		if(session==null) {
			threadSession.remove();
		} else {
			threadSession.set(session);
		}
	}

	public static void clearThreadSpawnedSessions() {
		// This only forgets the session. It does not recycle it.
		threadSession.remove();
	}

	/**
	 * The thread's session if one is set, else the session of the current request's user, else a
	 * session of the server.
	 */
	public static Session getUserSession() throws NotesException {
		Session session = threadSession.get();
		if(session==null) {
			session = ContextInfo.getUserSession();
		}
		if(session==null) {
			// A server session is created only when neither the thread nor the request supplies
			// one. It is stored on the thread so later calls reuse it. A request's session is
			// never stored here.
			session = NotesFactory.createSession();
			threadSession.set(session);
		}
		return session;
	}

	public static Session getNamedSession(String userName) throws NotesException {
		return NotesFactory.createSessionWithFullAccess(userName);
	}

	/** The database of the current request, whose ACL gives the user's roles; null outside one. */
	public static Database getUserDatabase() throws NotesException {
		return ContextInfo.getUserDatabase();
	}

	/** Recycles Notes objects and frees NAPI objects, ignoring nulls and failures. */
	public static void incinerate(Object... objects) {
		// Null entries match neither instanceof test and are skipped. Each object is released in
		// its own try, so one failure does not stop the rest.
		for(Object o : objects) {
			try {
				if(o instanceof Base) {
					((Base)o).recycle();
				} else if(o instanceof NSFBase) {
					((NSFBase)o).free();
				}
			} catch(Exception ex) {
				// Nothing to do: the object is released anyway
			}
		}
	}

	// --- [Files]

	public static File resolveDataRelativePath(NSFSession session, String path) throws DominoException {
		File file = new File(path);
		if(file.isAbsolute()) {
			return file;
		}
		// Unlike getConfiguredFilePath, a failure to read the data directory is not swallowed
		// here: it propagates as DominoException.
		return new File(DominoAPI.get().OSGetEnvironmentString("Directory"), path); //$NON-NLS-1$
	}

	public static File getSystemTempDirectory() {
		return new File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
	}

	// --- [Names]

	/** "cn=Ann Smith,o=Org" becomes "CN=Ann Smith/O=Org"; other names are returned as they are. */
	public static String ldapNameToDomino(String name) {
		// Names with no '=' are returned unchanged, and so are names that already contain '/',
		// which are taken to be in Domino form.
		if(name==null || name.indexOf('=')<0 || name.indexOf('/')>=0) {
			return name;
		}
		StringBuilder b = new StringBuilder();
		for(String part : name.split(",")) { //$NON-NLS-1$
			int eq = part.indexOf('=');
			if(b.length()>0) {
				b.append('/');
			}
			// Worked example: "cn=Ann Smith, o=Org" splits into "cn=Ann Smith" and " o=Org". Each
			// key is trimmed and upper-cased, and the text from '=' on is trimmed, giving "CN=Ann
			// Smith/O=Org". A part without '=' is kept, trimmed.
			b.append(eq<0 ? part.trim() : part.substring(0, eq).trim().toUpperCase()+part.substring(eq).trim());
		}
		return b.toString();
	}

	/** "CN=Ann Smith/O=Org" becomes "cn=Ann Smith,o=Org"; other names are returned as they are. */
	public static String dominoNameToLdap(String name) {
		if(!nameIsCanonical(name)) {
			return name;
		}
		StringBuilder b = new StringBuilder();
		for(String part : name.split("/")) { //$NON-NLS-1$
			int eq = part.indexOf('=');
			if(b.length()>0) {
				b.append(',');
			}
			// Keys are lower-cased and nothing is trimmed: "CN=Ann Smith/O=Org" gives "cn=Ann
			// Smith,o=Org".
			b.append(eq<0 ? part : part.substring(0, eq).toLowerCase()+part.substring(eq));
		}
		return b.toString();
	}

	public static boolean nameIsCanonical(String name) {
		// The length check means "CN=" with nothing after it is not canonical.
		return name!=null && name.length()>3 && name.substring(0, 3).equalsIgnoreCase("CN="); //$NON-NLS-1$
	}

	public static String nameToCanonical(Session session, String name) throws NotesException {
		return session.createName(name).getCanonical();
	}

	public static String nameToCommon(Session session, String name) throws NotesException {
		return session.createName(name).getCommon();
	}

	// --- [Formulas]

	/** A time literal for a formula, in UTC with milliseconds, e.g. [2020-01-31T12:00:00.000Z]. */
	public static String toFormulaDateTime(Date date) {
		// A new formatter is built on each call because SimpleDateFormat is not safe to share
		// between threads. The literal 'Z' is only correct because the zone is forced to UTC on
		// the next line.
		SimpleDateFormat format = new SimpleDateFormat("'['yyyy-MM-dd'T'HH:mm:ss.SSS'Z]'"); //$NON-NLS-1$
		format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		return format.format(date);
	}

	// --- [Design elements]

	/** Design elements whose title is in parentheses are hidden from the user. */
	public static boolean isDesignElementHidden(String title) {
		return title.startsWith("(") && title.endsWith(")"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static boolean isDesignElementMatched(Collection<String> names, String title, List<String> aliases) {
		// The title is checked first, then each alias in order. The first name found in the
		// collection decides the result.
		if(names.contains(title)) {
			return true;
		}
		for(String alias : aliases) {
			if(names.contains(alias)) {
				return true;
			}
		}
		return false;
	}

	/** The last level of a cascading title such as "Contacts\By Name". */
	public static String toDesignElementBaseName(String title) {
		// A title with no backslash gives lastIndexOf -1, so the substring starts at 0 and the
		// whole title is returned.
		return title.substring(title.lastIndexOf('\\')+1);
	}

	/** The last alias, which code uses to name a design element, or the title when it has none. */
	public static String toDesignElementProgrammaticName(String title, List<String> aliases) {
		// With the aliases ["Contacts", "byname"], the result is "byname". A null or empty alias
		// list gives the title.
		return aliases==null || aliases.isEmpty() ? title : aliases.get(aliases.size()-1);
	}
}
