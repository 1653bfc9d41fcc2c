/* Stand-in for Domino's lotus.domino.DirectoryNavigator (not in this repository): the result of a directory lookup: per name, its matches and their item values. */
package lotus.domino;

import java.util.Vector;

public interface DirectoryNavigator extends Base {
	boolean isNameLocated() throws NotesException;

	boolean isMatchLocated() throws NotesException;

	boolean findNextName() throws NotesException;

	boolean findNextMatch() throws NotesException;

	Vector<Object> getFirstItemValue() throws NotesException;

	Vector<Object> getNextItemValue() throws NotesException;
}
