/* Stand-in for Domino's lotus.domino.OutlineEntry (not in this repository): an entry of an outline. */
package lotus.domino;

public interface OutlineEntry extends Base {
	String getLabel() throws NotesException;

	int getType() throws NotesException;

	int getEntryClass() throws NotesException;

	String getURL() throws NotesException;

	String getNamedElement() throws NotesException;
}
