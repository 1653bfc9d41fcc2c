/* Stand-in for Domino's lotus.domino.ViewNavigator (not in this repository): walks the document entries of a view. */
package lotus.domino;

public interface ViewNavigator extends Base {
	ViewEntry getFirstDocument() throws NotesException;

	ViewEntry getNextDocument() throws NotesException;

	void setBufferMaxEntries(int entries) throws NotesException;
}
