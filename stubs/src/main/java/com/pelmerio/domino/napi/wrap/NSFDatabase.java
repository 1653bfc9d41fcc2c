/* Stand-in for the vendor's native binding (not in this repository): an open database of the
 * in-memory NSF model, with the access of its session's user. */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.Formula;
import com.pelmerio.domino.napi.c.NDatabase;
import com.pelmerio.domino.napi.c.NDirectory;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.c.NTime;
import com.pelmerio.domino.napi.enums.ACLLevel;
import com.pelmerio.domino.napi.enums.DBClass;
import com.pelmerio.domino.napi.enums.DBOption;
import com.pelmerio.domino.napi.exceptions.DeletedNoteException;
import com.pelmerio.domino.napi.exceptions.InvalidNoteException;
import com.pelmerio.domino.napi.proc.NSFSEARCHPROC;
import com.pelmerio.domino.napi.struct.SEARCH_MATCH;
import com.pelmerio.domino.napi.struct.TIMEDATE;
import com.pelmerio.domino.napi.util.DominoUtils;
import com.pelmerio.domino.napi.wrap.design.NSFDesign;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class NSFDatabase extends NSFBase {
	/** Search flag: also report deletion stubs. */
	private static final int SEARCH_NOTIFYDELETIONS = 0x0010;
	/** Search flag (set 1): also search profile documents. */
	private static final int SEARCH1_PROFILE_DOCS = 0x0002;
	/** Note IDs with this high word name the first note of a class (e.g. the ACL). */
	private static final int NOTE_ID_SPECIAL = 0xFFFF0000;

	/** The last change of the data and of the rest (design, ACL). */
	public static class ModificationTimePair {
		private final NSFDateTime data, nonData;

		ModificationTimePair(NDatabase db) {
			data = new NSFDateTime(new NTime(db.dataModified));
			nonData = new NSFDateTime(new NTime(db.designModified));
		}

		public NSFDateTime getDataModified() {
			return data;
		}

		public NSFDateTime getNonDataModified() {
			return nonData;
		}
	}

	private final NSFSession session;
	final NDatabase db;
	private final String server;
	private final long handle;
	private final boolean ownsHandle;

	/** Wraps a database handle (of C's handle table); the handle is closed on free() when owned. */
	public NSFDatabase(NSFSession session, long handle, String server, boolean ownsHandle) {
		super(session);
		this.session = session;
		this.db = (NDatabase)C.get(handle);
		this.server = server==null ? "" : server;
		this.handle = handle;
		this.ownsHandle = ownsHandle;
	}

	/** Opens the database for the session's user, who needs at least Depositor access. */
	NSFDatabase(NSFSession session, NDatabase db) throws DominoException {
		this(session, C.alloc(db), "", true);
		try {
			checkAccess(ACLLevel.DEPOSITOR);
		} catch(DominoException e) {
			free();
			throw e;
		}
	}

	@Override
	protected void release() {
		if(ownsHandle) {
			C.free(handle);
		}
	}

	void checkAccess(ACLLevel needed) throws DominoException {
		if(!getCurrentAccessLevel().isAtLeast(needed)) {
			throw new DominoException(DominoException.ERR_NOACCESS, "You are not authorized to perform that operation: "+session.user+" in "+db.path);
		}
	}

	public ACLLevel getCurrentAccessLevel() {
		return session.fullAccess ? ACLLevel.MANAGER : NDirectory.access(db, session.user);
	}

	public NSFSession getSession() throws DominoException {
		return session;
	}

	public NSFSession getParent() throws DominoException {
		return session;
	}

	public DominoAPI getAPI() throws DominoException {
		return DominoAPI.get();
	}

	public long getHandle() {
		return handle;
	}

	public String getServer() throws DominoException {
		return server;
	}

	public String getFilePath() throws DominoException {
		return db.path;
	}

	/** The path as the C API takes it: "server!!path", or the path for the local server. */
	public String getApiPath() throws DominoException {
		return server.isEmpty() ? db.path : server+"!!"+db.path;
	}

	public String getTitle() throws DominoException {
		return db.title;
	}

	public String getReplicaId() throws DominoException {
		return db.replicaId;
	}

	public DBClass getDatabaseClass() throws DominoException {
		return db.path.toLowerCase().endsWith(".ntf") ? DBClass.TEMPLATE : DBClass.DATABASE;
	}

	public Set<DBOption> getOptions() throws DominoException {
		Set<DBOption> r = EnumSet.noneOf(DBOption.class);
		for(String o : db.options) {
			r.add(DBOption.valueOf(o));
		}
		return r;
	}

	public ModificationTimePair getLastModified() throws DominoException {
		return new ModificationTimePair(db);
	}

	public NSFACL getACL() throws DominoException {
		return new NSFACL(this);
	}

	public NSFDesign getDesign() throws DominoException {
		return new NSFDesign(this);
	}

	public NSFNote createNote() throws DominoException {
		return new NSFNote(this, db.create(), 0, false);
	}

	public NSFNote getNoteByHandle(long noteHandle, boolean ownsHandle) throws DominoException {
		return new NSFNote(this, (NNote)C.get(noteHandle), noteHandle, ownsHandle);
	}

	/** The stored note; special IDs (0xFFFF0000 | class) give the first note of that class. */
	NNote stored(int noteId) throws DominoException {
		NNote n;
		if((noteId & NOTE_ID_SPECIAL)==NOTE_ID_SPECIAL) {
			List<NNote> l = db.notes(noteId & 0xFFFF, false);
			n = l.isEmpty() ? null : l.get(0);
		} else {
			n = db.stored(noteId & 0x7FFFFFFF);
		}
		if(n==null) {
			throw new InvalidNoteException("Invalid note ID "+Integer.toHexString(noteId)+" in "+db.path);
		}
		return n;
	}

	public NSFNote getNoteByID(int noteId) throws DominoException {
		NNote n = stored(noteId);
		if(n.deleted) {
			throw new DeletedNoteException("Note "+Integer.toHexString(noteId)+" has been deleted in "+db.path);
		}
		return new NSFNote(this, n.copy(), 0, false);
	}

	/** The note of that UNID, or null if there is none (or only its deletion stub). */
	public NSFNote getNoteByUNID(String unid) throws DominoException {
		NNote n = db.storedByUnid(DominoUtils.toUnid(unid));
		return n==null || n.deleted ? null : new NSFNote(this, n.copy(), 0, false);
	}

	/** The note ID for a UNID (stubs included), 0 when there is none. */
	public int getNoteIDForUNID(String unid) throws DominoException {
		NNote n = db.storedByUnid(DominoUtils.toUnid(unid));
		return n==null ? 0 : n.id;
	}

	public NSFNoteInfo getNoteInfo(int noteId) throws DominoException {
		return new NSFNoteInfo(stored(noteId));
	}

	/** Deletes a note, leaving a deletion stub unless noStub is set. */
	public void deleteNoteByID(int noteId, boolean noStub, boolean force) throws DominoException {
		checkAccess(ACLLevel.EDITOR);
		try {
			db.delete(stored(noteId).id, !noStub);
		} catch(IOException e) {
			throw new DominoException(e, DominoException.ERR_IO, "Cannot write {0}", db.path);
		}
	}

	public List<NSFView> getViews() throws DominoException {
		List<NSFView> r = new ArrayList<NSFView>();
		for(NNote n : db.notes(NNote.classOf("view"), false)) {
			r.add(new NSFView(this, n));
		}
		return r;
	}

	public NSFView getView(String name) throws DominoException {
		for(NNote n : db.notes(NNote.classOf("view"), false)) {
			if(n.matchesDesignName(name)) {
				return new NSFView(this, n);
			}
		}
		throw new DominoException(DominoException.ERR_INVALID_NOTE, "No view named "+name+" in "+db.path);
	}

	/**
	 * Reports to the callback every note of the classes in the mask changed after "since" (all when it
	 * is the minimum time), with the formula's result in the match flags, and deletion stubs when the
	 * flags ask for them; "until" receives the time the search covers.
	 */
	public void search(String formula, NSFSEARCHPROC proc, int searchFlags, int searchFlags1, int searchFlags2, int searchFlags3, int searchFlags4, short noteClassMask, TIMEDATE since, TIMEDATE until) throws DominoException, FormulaException {
		Formula f;
		try {
			f = Formula.compile(formula);
		} catch(IllegalArgumentException e) {
			throw new FormulaException(e.getMessage(), e);
		}
		long from = since==null ? TIMEDATE.MINIMUM : since.toJavaMillis();
		long to = C.now();
		boolean stubs = (searchFlags & SEARCH_NOTIFYDELETIONS)!=0;
		for(NNote n : db.notes(noteClassMask & 0xFFFF, stubs)) {
			if(n.modified<=from || n.modified>to) {
				continue;
			}
			if(!n.deleted && (searchFlags1 & SEARCH1_PROFILE_DOCS)==0 && DominoUtils.PATTERN_PROFILE_NAME.matcher(n.text("$Name")).matches()) {
				continue;
			}
			if(Thread.currentThread().isInterrupted()) {
				throw new DominoException(DominoException.ERR_CANCEL, "Operation stopped at your request");
			}
			boolean match;
			try {
				match = !n.deleted && f.matches(new Formula.Context(n, session.user));
			} catch(IllegalArgumentException e) {
				throw new FormulaException(e.getMessage(), e);
			}
			long ptr = C.alloc(SEARCH_MATCH.encode(n.addedToFile, n.modified, n.id, n.noteClass() | (n.deleted ? 0x8000 : 0), match ? 1 : 0));
			try {
				proc.callback(ptr, 0);
			} finally {
				C.free(ptr);
			}
		}
		if(until!=null) {
			until.fromJavaMillis(to);
		}
	}

	@Override
	public String toString() {
		return "NSFDatabase["+(server.isEmpty() ? db.path : server+"!!"+db.path)+"]";
	}
}
