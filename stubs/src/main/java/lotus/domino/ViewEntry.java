/* Stand-in for Domino's lotus.domino.ViewEntry (not in this repository): a document entry of a view. */
package lotus.domino;

import java.util.Vector;

public interface ViewEntry extends Base {
	Vector<Object> getColumnValues() throws NotesException;

	Document getDocument() throws NotesException;
}
