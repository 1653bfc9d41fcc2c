/* Stand-in for Domino's lotus.domino.NotesFactory (not in this repository): creates sessions: of the thread's user (C.setThreadUser), else of the server. */
package lotus.domino;

import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.NDirectory;

import lotus.domino.local.SessionImpl;

public class NotesFactory {
	public static Session createSession() throws NotesException {
		String user = C.getThreadUser();
		return new SessionImpl(user, user==null);
	}

	public static Session createSessionWithFullAccess(String userName) throws NotesException {
		return new SessionImpl(userName==null ? null : NDirectory.resolve(userName), true);
	}
}
