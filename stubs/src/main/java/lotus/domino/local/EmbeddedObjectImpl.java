/* Stand-in for Domino's lotus.domino.EmbeddedObject (not in this repository): a file attached to a
 * document (its "$FILE" item). */
package lotus.domino.local;

import com.pelmerio.domino.napi.c.NItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import lotus.domino.EmbeddedObject;
import lotus.domino.NotesException;

public class EmbeddedObjectImpl extends BaseImpl implements EmbeddedObject {
	private final DocumentImpl doc;
	private final String fileName;

	EmbeddedObjectImpl(DocumentImpl doc, String fileName) {
		this.doc = doc;
		this.fileName = fileName;
	}

	private NItem file() throws NotesException {
		NItem f = doc.note.file(fileName);
		if(f==null) {
			throw error(ERR_NOT_SUPPORTED, "The attachment "+fileName+" is no longer in the document", null);
		}
		return f;
	}

	@Override
	public int getType() {
		return EMBED_ATTACHMENT;
	}

	@Override
	public String getName() {
		return fileName;
	}

	@Override
	public String getSource() {
		return fileName;
	}

	@Override
	public int getFileSize() throws NotesException {
		return file().bytes().length;
	}

	@Override
	public InputStream getInputStream() throws NotesException {
		return new ByteArrayInputStream(file().bytes());
	}

	/** Removes the file and its references in the rich text items. */
	@Override
	public void remove() {
		doc.note.items.removeIf(i -> (i.type==NItem.FILE && fileName.equalsIgnoreCase(i.meta)));
		for(NItem i : doc.note.items) {
			i.files.removeIf(fileName::equalsIgnoreCase);
		}
	}
}
