/* Stand-in for Domino's lotus.domino.Directory (not in this repository): the directory (names.nsf) of the server. */
package lotus.domino;

import java.util.Vector;

public interface Directory extends Base {
	DirectoryNavigator lookupNames(String view, Vector<String> names, Vector<String> items, boolean partialMatches) throws NotesException;
}
