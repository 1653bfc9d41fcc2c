/* Stand-in for Domino's lotus.domino.Database (not in this repository): a database of the in-memory
 * NSF model, with the access of its session's user; one that does not exist is not open. */
package lotus.domino.local;

import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.Formula;
import com.pelmerio.domino.napi.c.NDatabase;
import com.pelmerio.domino.napi.c.NDirectory;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.c.NTime;
import com.pelmerio.domino.napi.enums.ACLLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.Outline;
import lotus.domino.Session;
import lotus.domino.View;

public class DatabaseImpl extends BaseImpl implements Database {
	final SessionImpl session;
	private final String server;
	private final String path;
	private final NDatabase db;

	DatabaseImpl(SessionImpl session, String server, String path, NDatabase db) throws NotesException {
		this.session = session;
		this.server = server==null ? "" : server;
		this.path = path;
		this.db = db;
		if(db!=null && access()==ACLLevel.NOACCESS) {
			throw error(ERR_NO_ACCESS, "You are not authorized to access the database "+path+" ("+session.user+")", null);
		}
	}

	/** The model of an open database. */
	public NDatabase model() throws NotesException {
		if(db==null) {
			throw error(ERR_NOT_OPEN, "Database "+path+" has not been opened yet", null);
		}
		return db;
	}

	public long getHandle() throws NotesException {
		return handle(model());
	}

	ACLLevel access() throws NotesException {
		return session.fullAccess ? ACLLevel.MANAGER : NDirectory.access(model(), session.user);
	}

	void check(ACLLevel needed) throws NotesException {
		if(!access().isAtLeast(needed)) {
			throw error(ERR_NO_ACCESS, "You are not authorized to perform that operation ("+session.user+" in "+path+")", null);
		}
	}

	void save(NNote note) throws NotesException {
		check(NDirectory.neededToSave(note));
		try {
			model().save(note, 0);
		} catch(IOException e) {
			throw error(ERR_IO, "Cannot save the document "+note.unid+": "+e.getMessage(), e);
		}
	}

	void delete(NNote note) throws NotesException {
		check(ACLLevel.EDITOR);
		try {
			model().delete(note.id, true);
		} catch(IOException e) {
			throw error(ERR_IO, "Cannot delete the document "+note.unid+": "+e.getMessage(), e);
		}
	}

	@Override
	public boolean isOpen() {
		return db!=null;
	}

	@Override
	public boolean open() {
		// This opens nothing, unlike Domino, where open() opens a closed database: a database that
		// was not found stays closed, and this only reports isOpen().
		return isOpen();
	}

	@Override
	public Session getParent() {
		return session;
	}

	@Override
	public String getServer() {
		return server;
	}

	@Override
	public String getFilePath() {
		return db==null ? path : db.path;
	}

	@Override
	public String getTitle() throws NotesException {
		return model().title;
	}

	@Override
	public String getReplicaID() throws NotesException {
		return model().replicaId;
	}

	@Override
	public Document createDocument() throws NotesException {
		return new DocumentImpl(this, model().create());
	}

	@Override
	public Document getDocumentByUNID(String unid) throws NotesException {
		NNote n = model().storedByUnid(unid);
		if(n==null) {
			throw error(ERR_BAD_UNID, "Invalid universal id "+unid, null);
		}
		return new DocumentImpl(this, n.copy());
	}

	@Override
	public DocumentCollection getModifiedDocuments() throws NotesException {
		return modified(Long.MIN_VALUE);
	}

	@Override
	public DocumentCollection getModifiedDocuments(DateTime since) throws NotesException {
		return modified(since==null ? Long.MIN_VALUE : since.toJavaDate().getTime());
	}

	private DocumentCollection modified(long since) throws NotesException {
		long until = C.now();
		List<NNote> r = new ArrayList<NNote>();
		for(NNote n : model().notes(NNote.classOf("document"), false)) {
			if(n.modified>since && n.modified<=until) {
				r.add(n);
			}
		}
		return new DocumentCollectionImpl(this, r, new NTime(until));
	}

	@Override
	public DocumentCollection search(String formula) throws NotesException {
		try {
			Formula f = Formula.compile(formula);
			List<NNote> r = new ArrayList<NNote>();
			for(NNote n : model().notes(NNote.classOf("document"), false)) {
				if(f.matches(new Formula.Context(n, session.user))) {
					r.add(n);
				}
			}
			return new DocumentCollectionImpl(this, r, new NTime(C.now()));
		} catch(IllegalArgumentException e) {
			throw error(ERR_FORMULA, e.getMessage(), e);
		}
	}

	@Override
	public View getView(String name) throws NotesException {
		for(NNote n : model().notes(NNote.classOf("view"), false)) {
			if(n.matchesDesignName(name)) {
				return new ViewImpl(this, n);
			}
		}
		return null;
	}

	@Override
	public Vector<View> getViews() throws NotesException {
		Vector<View> r = new Vector<View>();
		for(NNote n : model().notes(NNote.classOf("view"), false)) {
			r.add(new ViewImpl(this, n));
		}
		return r;
	}

	@Override
	public Outline getOutline(String name) throws NotesException {
		NNote n = model().design("outline", name);
		if(n==null) {
			throw error(ERR_NOT_SUPPORTED, "No outline "+name+" in "+path, null);
		}
		return new OutlineImpl(n);
	}

	@Override
	public Vector<String> queryAccessRoles(String name) throws NotesException {
		return new Vector<String>(NDirectory.roles(model(), NDirectory.resolve(name)));
	}

	/** Every save is written at once, whatever this says. */
	@Override
	public void setDelayUpdates(boolean delay) {
	}
}
