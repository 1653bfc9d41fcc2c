/* Stand-in for Domino's lotus.domino.RichTextItem (not in this repository): a rich text item (HTML and the files attached in it). */
package lotus.domino;

import java.util.Vector;

public interface RichTextItem extends Item {
	EmbeddedObject embedObject(int type, String className, String source, String name) throws NotesException;

	Vector<EmbeddedObject> getEmbeddedObjects() throws NotesException;
}
