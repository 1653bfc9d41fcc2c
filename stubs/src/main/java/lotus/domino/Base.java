/* Stand-in for Domino's lotus.domino.Base (not in this repository): the base of the back-end objects; recycle() releases what an object holds. */
package lotus.domino;

import java.util.Vector;

public interface Base {
	void recycle() throws NotesException;

	void recycle(Vector<?> objects) throws NotesException;
}
