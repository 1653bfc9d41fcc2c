/* Stand-in for Domino's lotus.domino.Item and RichTextItem (not in this repository): an item of a
 * document's working copy. Rich text is kept as HTML with the names of the files attached in it, whose
 * bytes are in "$FILE" items. */
package lotus.domino.local;

import com.pelmerio.domino.napi.c.NItem;
import com.pelmerio.domino.napi.enums.ItemFlag;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;

public class ItemImpl extends BaseImpl implements RichTextItem {
	private final DocumentImpl doc;
	private final NItem item;

	ItemImpl(DocumentImpl doc, NItem item) {
		this.doc = doc;
		this.item = item;
	}

	@Override
	public String getName() {
		return item.name;
	}

	@Override
	public int getType() {
		switch(item.type) {
		case NItem.TEXT:
			return item.flags.contains(ItemFlag.READERS) ? READERS : item.flags.contains(ItemFlag.READWRITERS) ? AUTHORS : item.flags.contains(ItemFlag.NAMES) ? NAMES : TEXT;
		case NItem.NUMBER:
			return NUMBERS;
		case NItem.TIME:
			return DATETIMES;
		case NItem.RICHTEXT:
			return RICHTEXT;
		case NItem.MIME:
			return MIME_PART;
		case NItem.FILE:
			return ATTACHMENT;
		default:
			return OTHEROBJECT;
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Vector getValues() {
		return toLotus(item.plainValues());
	}

	@Override
	public Document getParent() {
		return doc;
	}

	@Override
	public DateTime getLastModified() {
		// This gives the document's time, not the item's own, unlike Domino, which gives the time
		// this item was last changed.
		return doc.getLastModified();
	}

	@Override
	public MIMEEntity getMIMEEntity() {
		return item.type==NItem.MIME ? MIMEEntityImpl.read(doc, item.name) : null;
	}

	@Override
	public boolean isAuthors() {
		return item.flags.contains(ItemFlag.READWRITERS);
	}

	@Override
	public boolean isReaders() {
		return item.flags.contains(ItemFlag.READERS);
	}

	private void flag(ItemFlag f, boolean on) {
		if(on) {
			item.flags.add(f);
		} else {
			item.flags.remove(f);
		}
	}

	@Override
	public void setAuthors(boolean flag) {
		flag(ItemFlag.READWRITERS, flag);
	}

	@Override
	public void setReaders(boolean flag) {
		flag(ItemFlag.READERS, flag);
	}

	@Override
	public void setNames(boolean flag) {
		flag(ItemFlag.NAMES, flag);
	}

	@Override
	public void setSummary(boolean flag) {
		flag(ItemFlag.SUMMARY, flag);
	}

	@Override
	public Item copyItemToDocument(Document target, String newName) {
		NItem copy = item.copy();
		copy.name = newName==null || newName.isEmpty() ? item.name : newName;
		DocumentImpl t = (DocumentImpl)target;
		return new ItemImpl(t, t.note.put(copy));
	}

	@Override
	public void remove() {
		doc.note.items.remove(item);
	}

	/** Attaches a file (only attachments are supported), replacing an attached file of the same name. */
	@Override
	public EmbeddedObject embedObject(int type, String className, String source, String name) throws NotesException {
		if(type!=EmbeddedObject.EMBED_ATTACHMENT) {
			throw error(ERR_NOT_SUPPORTED, "Only file attachments can be embedded", null);
		}
		File file = new File(source);
		NItem f = new NItem("$FILE", NItem.FILE);
		f.meta = name==null || name.isEmpty() ? file.getName() : name;
		try {
			f.values.add(Files.readAllBytes(file.toPath()));
		} catch(IOException e) {
			throw error(ERR_IO, "Cannot read "+source+": "+e.getMessage(), e);
		}
		f.fileModified = file.lastModified();
		new EmbeddedObjectImpl(doc, f.meta).remove();
		doc.note.items.add(f);
		item.files.add(f.meta);
		return new EmbeddedObjectImpl(doc, f.meta);
	}

	@Override
	public Vector<EmbeddedObject> getEmbeddedObjects() {
		Vector<EmbeddedObject> r = new Vector<EmbeddedObject>();
		for(String f : item.files) {
			r.add(new EmbeddedObjectImpl(doc, f));
		}
		return r;
	}
}
