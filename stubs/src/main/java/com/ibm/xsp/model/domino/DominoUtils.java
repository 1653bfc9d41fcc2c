/* Stand-in for IBM's com.ibm.xsp.model.domino.DominoUtils (not in this repository): opening a database by name
 * ("server!!path" or "path") with a session; a database that is missing or that the session's user may not
 * open gives NoAccessSignal. */
package com.ibm.xsp.model.domino;

import com.ibm.xsp.acl.NoAccessSignal;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

public class DominoUtils {
	public static Database openDatabaseByName(Session session, String name) throws NotesException {
		int sep = name.indexOf("!!");
		String server = sep >= 0 ? name.substring(0, sep) : "";
		String path = sep >= 0 ? name.substring(sep + 2) : name;
		Database db = session.getDatabase(server, path);
		if(db == null || !db.isOpen()) {
			throw new NoAccessSignal("Unable to open database " + name);
		}
		return db;
	}
}
