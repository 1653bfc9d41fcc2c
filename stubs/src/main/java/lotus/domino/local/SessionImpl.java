/* Stand-in for Domino's lotus.domino.Session (not in this repository): a session of a user over the
 * in-memory NSF model; a full-access session (the server's) is Manager of every database. */
package lotus.domino.local;

import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.Formula;
import com.pelmerio.domino.napi.c.NDirectory;
import com.pelmerio.domino.napi.c.NTime;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateRange;
import lotus.domino.DateTime;
import lotus.domino.DbDirectory;
import lotus.domino.Directory;
import lotus.domino.Document;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.Stream;

public class SessionImpl extends BaseImpl implements Session {
	final String user;
	final boolean fullAccess;

	/** A session of that user (canonical name or "Anonymous"); null is the server. */
	public SessionImpl(String user, boolean fullAccess) {
		this.user = user==null ? C.serverName() : user;
		this.fullAccess = fullAccess;
	}

	public boolean isFullAccess() {
		return fullAccess;
	}

	@Override
	public String getEffectiveUserName() {
		return user;
	}

	@Override
	public DateTime createDateTime(Date date) {
		return new DateTimeImpl(new NTime(date.getTime()), null);
	}

	@Override
	public DateTime createDateTime(Calendar date) {
		return new DateTimeImpl(new NTime(date.getTimeInMillis()), null);
	}

	@Override
	public DateRange createDateRange(DateTime start, DateTime end) {
		return new DateTimeImpl((NTime)((DateTimeImpl)start).value(), (NTime)((DateTimeImpl)end).value());
	}

	@Override
	public Name createName(String name) {
		return new NameImpl(name);
	}

	@Override
	public Stream createStream() {
		return new StreamImpl();
	}

	@Override
	public Vector<Object> evaluate(String formula) throws NotesException {
		return evaluate(formula, null);
	}

	@Override
	public Vector<Object> evaluate(String formula, Document doc) throws NotesException {
		try {
			return toLotus(Formula.compile(formula).eval(new Formula.Context(doc==null ? null : ((DocumentImpl)doc).note, user)));
		} catch(IllegalArgumentException e) {
			throw error(ERR_FORMULA, e.getMessage(), e);
		}
	}

	/** The directories the user may read. */
	@Override
	public Vector<Database> getAddressBooks() throws NotesException {
		Vector<Database> r = new Vector<Database>();
		try {
			// Only this one directory can come back, whereas Domino lists every address book known
			// to the session.
			r.add(getDatabase("", NDirectory.NAMES));
		} catch(NotesException e) {
			if(e.id!=ERR_NO_ACCESS) {
				throw e;
			}
		}
		return r;
	}

	/** The database; one that does not exist comes back not open. */
	@Override
	public Database getDatabase(String server, String path) throws NotesException {
		// Only the path picks the database (C.database(path)), whereas Domino opens it on the
		// named server.
		try {
			return new DatabaseImpl(this, server, path, C.database(path));
		} catch(FileNotFoundException e) {
			return new DatabaseImpl(this, server, path, null);
		} catch(IOException e) {
			throw error(ERR_IO, "Cannot read database "+path+": "+e.getMessage(), e);
		}
	}

	@Override
	public DbDirectory getDbDirectory(String server) {
		// The server argument is ignored, unlike Domino, where it names the server whose directory
		// is listed, null meaning the local one.
		return new DbDirectoryImpl(this);
	}

	@Override
	public Directory getDirectory() {
		return new DirectoryImpl();
	}

	/** MIME items always stay MIME in the model, so there is nothing to convert. */
	@Override
	public void setConvertMime(boolean convert) {
	}
}
