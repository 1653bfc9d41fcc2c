/* Stand-in for Domino's lotus.domino.DateTime (not in this repository): a date/time value. */
package lotus.domino;

import java.util.Date;

public interface DateTime extends Base {
	Date toJavaDate() throws NotesException;

	void setAnyDate() throws NotesException;

	void setAnyTime() throws NotesException;
}
