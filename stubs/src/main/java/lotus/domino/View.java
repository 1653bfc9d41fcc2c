/* Stand-in for Domino's lotus.domino.View (not in this repository): a view or folder. */
package lotus.domino;

import java.util.Vector;

public interface View extends Base {
	String getName() throws NotesException;

	Vector<String> getAliases() throws NotesException;

	void setAutoUpdate(boolean update) throws NotesException;

	ViewEntry getEntryByKey(Object key) throws NotesException;

	ViewNavigator createViewNav() throws NotesException;
}
