/* Stand-in for IBM's com.ibm.designer.domino.napi.NotesDatabase (not in this repository): a database of
 * the in-memory model opened for design access. */
package com.ibm.designer.domino.napi;

import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.NDatabase;
import com.pelmerio.domino.napi.c.NDirectory;
import com.pelmerio.domino.napi.enums.ACLLevel;

public class NotesDatabase {
	private final NotesSession session;
	private final String path;
	private NDatabase db;

	NotesDatabase(NotesSession session, String path) {
		this.session = session;
		this.path = path;
	}

	public void open() throws NotesAPIException {
		try {
			db = C.database(path);
		} catch(Exception e) {
			throw new NotesAPIException("Cannot open database "+path+": "+e.getMessage(), e);
		}
		if(session.user!=null && !NDirectory.access(db, session.user).isAtLeast(ACLLevel.READER)) {
			throw new NotesAPIException("You are not authorized to access the database "+path, null);
		}
	}

	public NDatabase model() throws NotesAPIException {
		if(db==null) {
			throw new NotesAPIException("Database "+path+" is not open", null);
		}
		return db;
	}

	/** The time (in milliseconds) of the last change of the design or ACL. */
	public long getLastNonDataModificationDate() throws NotesAPIException {
		return model().designModified;
	}

	public void recycle() {
		db = null;
	}
}
