/* Stand-in for the vendor's native binding (not in this repository): the native objects for
 * lotus.domino ones; both are views of the same in-memory model, and a note shares the Document's
 * working copy. */
package com.pelmerio.domino.napi.lsxbe;

import com.ibm.domino.napi.c.BackendBridge;
import com.ibm.domino.napi.c.xsp.XSPNative;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.local.SessionImpl;

public enum NapiLotusUtil {
	;

	/** A native session of the same user, with full access if the lotus session has it or when asked. */
	public static NSFSession fromLotus(DominoAPI api, Session session, boolean internetSession, boolean fullAccess) throws NotesException {
		return new NSFSession(api, session.getEffectiveUserName(), fullAccess || ((SessionImpl)session).isFullAccess());
	}

	public static NSFDatabase fromLotus(NSFSession session, Database database) throws NotesException, DominoException {
		return new NSFDatabase(session, C.alloc(C.get(XSPNative.getDBHandle(database))), database.getServer(), true);
	}

	public static NSFNote fromLotus(NSFDatabase database, Document document) throws NotesException, DominoException {
		return database.getNoteByHandle(BackendBridge.getDocumentHandleRW(document), false);
	}
}
