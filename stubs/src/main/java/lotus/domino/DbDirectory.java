/* Stand-in for Domino's lotus.domino.DbDirectory (not in this repository): the databases of the data directory. */
package lotus.domino;

public interface DbDirectory extends Base {
	int DATABASE = 1247;

	Database getFirstDatabase(int type) throws NotesException;

	Database getNextDatabase() throws NotesException;
}
