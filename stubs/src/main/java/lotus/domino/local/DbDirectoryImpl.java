/* Stand-in for Domino's lotus.domino.DbDirectory (not in this repository): the databases (not
 * templates) of the data directory that the session's user can read. */
package lotus.domino.local;

import com.pelmerio.domino.napi.c.C;

import java.util.List;

import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.NotesException;

public class DbDirectoryImpl extends BaseImpl implements DbDirectory {
	private final SessionImpl session;
	private List<String> paths;
	private int next;

	DbDirectoryImpl(SessionImpl session) {
		this.session = session;
	}

	@Override
	public Database getFirstDatabase(int type) throws NotesException {
		// The type is ignored, unlike Domino: every readable .nsf path is returned, and templates
		// never are.
		paths = C.databasePaths();
		next = 0;
		return getNextDatabase();
	}

	@Override
	public Database getNextDatabase() throws NotesException {
		while(paths!=null && next<paths.size()) {
			String p = paths.get(next++);
			if(p.toLowerCase().endsWith(".nsf")) {
				try {
					return session.getDatabase("", p);
				} catch(NotesException e) {
					if(e.id!=ERR_NO_ACCESS) {
						throw e;
					}
				}
			}
		}
		return null;
	}
}
