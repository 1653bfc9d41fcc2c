/* Stand-in for Domino's lotus.domino.EmbeddedObject (not in this repository): a file attached to a document. */
package lotus.domino;

import java.io.InputStream;

/**
 * Domino's interface also declares extractFile.
 */
public interface EmbeddedObject extends Base {
	int EMBED_ATTACHMENT = 1454;

	int getType() throws NotesException;

	String getName() throws NotesException;

	String getSource() throws NotesException;

	int getFileSize() throws NotesException;

	InputStream getInputStream() throws NotesException;

	void remove() throws NotesException;
}
