/* Stand-in for Domino's lotus.domino.Session (not in this repository): a session of a user over the in-memory NSF model (lotus.domino.local.SessionImpl). */
package lotus.domino;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public interface Session extends Base {
	DateTime createDateTime(Date date) throws NotesException;

	DateTime createDateTime(Calendar date) throws NotesException;

	DateRange createDateRange(DateTime start, DateTime end) throws NotesException;

	Name createName(String name) throws NotesException;

	Stream createStream() throws NotesException;

	Vector<Object> evaluate(String formula) throws NotesException;

	Vector<Object> evaluate(String formula, Document doc) throws NotesException;

	Vector<Database> getAddressBooks() throws NotesException;

	Database getDatabase(String server, String path) throws NotesException;

	DbDirectory getDbDirectory(String server) throws NotesException;

	Directory getDirectory() throws NotesException;

	String getEffectiveUserName() throws NotesException;

	void setConvertMime(boolean convert) throws NotesException;
}
