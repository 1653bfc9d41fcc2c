/* Stand-in for Domino's lotus.domino.Name (not in this repository): a user or server name in its hierarchical forms. */
package lotus.domino;

public interface Name extends Base {
	String getCanonical() throws NotesException;

	String getCommon() throws NotesException;
}
