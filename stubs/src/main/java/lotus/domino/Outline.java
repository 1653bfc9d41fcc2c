/* Stand-in for Domino's lotus.domino.Outline (not in this repository): an outline of a database. */
package lotus.domino;

public interface Outline extends Base {
	OutlineEntry getFirst() throws NotesException;

	OutlineEntry getNext(OutlineEntry entry) throws NotesException;
}
