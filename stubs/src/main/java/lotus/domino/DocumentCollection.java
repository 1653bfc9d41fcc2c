/* Stand-in for Domino's lotus.domino.DocumentCollection (not in this repository): documents found by a search. */
package lotus.domino;

/**
 * Domino's interface also declares getCount and getNthDocument.
 */
public interface DocumentCollection extends Base {
	Document getFirstDocument() throws NotesException;

	Document getNextDocument() throws NotesException;

	DateTime getUntilTime() throws NotesException;
}
