/* Stand-in for Domino's lotus.domino.Stream (not in this repository): a stream of bytes or text for MIME content. */
package lotus.domino;

public interface Stream extends Base {
	void write(byte[] data) throws NotesException;

	int writeText(String text) throws NotesException;

	void close() throws NotesException;
}
