/* Stand-in for IBM's com.ibm.domino.napi.c.xsp.XSPNative (not in this repository): the native handle
 * of a lotus.domino Database (a handle of the in-memory model, held until the Database is recycled). */
package com.ibm.domino.napi.c.xsp;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.local.DatabaseImpl;

public class XSPNative {
	public static long getDBHandle(Database database) throws NotesException {
		return ((DatabaseImpl)database).getHandle();
	}
}
