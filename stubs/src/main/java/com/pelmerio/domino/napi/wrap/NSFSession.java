/* Stand-in for the vendor's native binding (not in this repository): a session of a user (by default
 * the user that C.setThreadUser gave this thread, or the server) over the in-memory NSF model. */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.Formula;
import com.pelmerio.domino.napi.c.NDatabase;
import com.pelmerio.domino.napi.c.NDirectory;
import com.pelmerio.domino.napi.c.NTime;
import com.pelmerio.domino.napi.struct.BaseStruct;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NSFSession extends NSFBase {
	final String user;
	final boolean fullAccess;
	private final List<BaseStruct> structs = new ArrayList<BaseStruct>();

	/** A session of the thread's user; the server (with full access) when the thread has none. */
	public NSFSession(DominoAPI api) {
		this(api, C.getThreadUser(), C.getThreadUser()==null);
	}

	public NSFSession(DominoAPI api, String user, boolean fullAccess) {
		super(null);
		this.user = user==null ? C.serverName() : user;
		this.fullAccess = fullAccess;
	}

	public String getUserName() throws DominoException {
		return user;
	}

	public String getEffectiveUserName() throws DominoException {
		return user;
	}

	public String[] getUserNamesList() throws DominoException {
		return getUserNamesList(user);
	}

	public String[] getUserNamesList(String name) throws DominoException {
		return NDirectory.namesList(name).toArray(new String[0]);
	}

	public boolean isRefValid() throws DominoException {
		return !isFreed();
	}

	/** The model writes no temporary files, so the folder is not used. */
	public void setTempDir(File tempDir) throws DominoException {
	}

	/** Keeps a struct created for this session's objects, for getChildStructCount. */
	<T extends BaseStruct> T struct(T s) {
		synchronized(structs) {
			structs.removeIf(BaseStruct::isFreed);
			structs.add(s);
		}
		return s;
	}

	public int getChildStructCount() {
		int n = 0;
		synchronized(structs) {
			for(BaseStruct s : structs) {
				n += s.isFreed() ? 0 : 1;
			}
		}
		return n;
	}

	public NSFDatabase getDatabase(String path) throws DominoException {
		return new NSFDatabase(this, model(path));
	}

	static NDatabase model(String path) throws DominoException {
		try {
			return C.database(path);
		} catch(FileNotFoundException e) {
			throw new DominoException(e, DominoException.ERR_FILE_NOT_FOUND, "File does not exist: {0}", path);
		} catch(IOException | RuntimeException e) {
			throw new DominoException(e, DominoException.ERR_IO, "Cannot read database {0}: {1}", path, e.getMessage());
		}
	}

	public NSFDatabase.ModificationTimePair getDatabaseLastModified(String path) throws DominoException {
		return new NSFDatabase.ModificationTimePair(model(path));
	}

	/** The paths of the databases whose data or design changed since that time. */
	public String[] getChangedDBPaths(String server, NSFDateTime since) throws DominoException {
		List<String> r = new ArrayList<String>();
		for(String p : C.databasePaths()) {
			NDatabase db = model(p);
			if(Math.max(db.dataModified, db.designModified)>since.time.millis) {
				r.add(p);
			}
		}
		return r.toArray(new String[r.size()]);
	}

	public NSFMessageQueue getMessageQueue(String name, boolean create) throws DominoException {
		return new NSFMessageQueue(this, name, create);
	}

	public NSFDateTime createDateTime(String text) throws DominoException {
		try {
			return new NSFDateTime(NTime.parse(text));
		} catch(RuntimeException e) {
			throw new DominoException(e, DominoException.ERR_FORMULA, "Cannot read \"{0}\" as a date/time", text);
		}
	}

	/** Evaluates a formula against a note (or none). */
	public Object[] evaluate(String formula, NSFNote note) throws DominoException {
		try {
			List<Object> v = Formula.compile(formula).eval(new Formula.Context(note==null ? null : note.note, user));
			Object[] r = v.toArray();
			for(int i = 0; i<r.length; i++) {
				r[i] = NSFItem.toJava(r[i]);
			}
			return r;
		} catch(IllegalArgumentException e) {
			throw new DominoException(e, DominoException.ERR_FORMULA, e.getMessage());
		}
	}
}
