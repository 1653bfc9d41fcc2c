/* Stand-in for Domino's lotus.domino.Document (not in this repository): a working copy of a note of the
 * in-memory model, written back by save(). Its handle (BackendBridge) lets the native binding work on
 * the same copy. */
package lotus.domino.local;

import com.pelmerio.domino.napi.c.Formula;
import com.pelmerio.domino.napi.c.NItem;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.c.NTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;

public class DocumentImpl extends BaseImpl implements Document {
	final DatabaseImpl db;
	final NNote note;
	private final Map<String,MIMEEntityImpl> openMime = new TreeMap<String,MIMEEntityImpl>(String.CASE_INSENSITIVE_ORDER);

	DocumentImpl(DatabaseImpl db, NNote note) {
		this.db = db;
		this.note = note;
	}

	/** A handle on this working copy. */
	public long getHandle() {
		return handle(note);
	}

	@Override
	public String getUniversalID() {
		return note.unid;
	}

	@Override
	public void setUniversalID(String unid) throws NotesException {
		if(!note.isNew()) {
			throw error(ERR_NOT_SUPPORTED, "The UNID of a saved document cannot change", null);
		}
		note.unid = unid;
	}

	@Override
	public String getNoteID() {
		return Integer.toHexString(note.id).toUpperCase();
	}

	@Override
	public Database getParentDatabase() {
		return db;
	}

	@Override
	public String getParentDocumentUNID() {
		return note.text("$REF");
	}

	@Override
	public DateTime getLastModified() {
		return new DateTimeImpl(new NTime(note.seqTime), null);
	}

	@Override
	public boolean isNewNote() {
		return note.isNew();
	}

	@Override
	public boolean isDeleted() {
		return note.deleted;
	}

	@Override
	public boolean isValid() {
		return !note.deleted;
	}

	@Override
	public boolean hasItem(String name) {
		return note.has(name);
	}

	@Override
	public boolean hasEmbedded() {
		return !note.getAll("$FILE").isEmpty();
	}

	@Override
	public Item getFirstItem(String name) {
		NItem i = note.get(name);
		return i==null ? null : new ItemImpl(this, i);
	}

	@Override
	public Vector<Item> getItems() {
		Vector<Item> r = new Vector<Item>();
		for(NItem i : note.items) {
			r.add(new ItemImpl(this, i));
		}
		return r;
	}

	@Override
	public String getItemValueString(String name) {
		return note.text(name);
	}

	@Override
	public int getItemValueInteger(String name) {
		List<Object> v = note.values(name);
		if(!v.isEmpty() && v.get(0) instanceof Double) {
			return (int)Math.round((Double)v.get(0));
		}
		try {
			return v.isEmpty() ? 0 : (int)Math.round(Double.parseDouble(v.get(0).toString()));
		} catch(NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public Item replaceItemValue(String name, Object value) {
		openMime.remove(name);
		return new ItemImpl(this, note.set(name, toModel(value)));
	}

	@Override
	public Item replaceItemValueCustomDataBytes(String name, String dataTypeName, byte[] data) {
		NItem i = new NItem(name, NItem.USERDATA);
		i.meta = dataTypeName;
		i.values.add(data);
		return new ItemImpl(this, note.put(i));
	}

	@Override
	public void removeItem(String name) {
		openMime.remove(name);
		note.remove(name);
	}

	@Override
	public RichTextItem createRichTextItem(String name) {
		NItem i = new NItem(name, NItem.RICHTEXT);
		i.values.add("");
		return new ItemImpl(this, note.put(i));
	}

	/** Every file attached to the document. */
	@Override
	public Vector<EmbeddedObject> getEmbeddedObjects() {
		Vector<EmbeddedObject> r = new Vector<EmbeddedObject>();
		for(NItem f : note.getAll("$FILE")) {
			r.add(new EmbeddedObjectImpl(this, f.meta));
		}
		return r;
	}

	@Override
	public MIMEEntity createMIMEEntity(String name) {
		note.remove(name);
		MIMEEntityImpl root = new MIMEEntityImpl(this, name, null);
		openMime.put(name, root);
		return root;
	}

	@Override
	public boolean closeMIMEEntities() {
		return closeMIMEEntities(true, null);
	}

	/** Writes the open MIME entities (of that item, or all) as MIME part items. */
	@Override
	public boolean closeMIMEEntities(boolean save, String name) {
		for(String n : new ArrayList<String>(openMime.keySet())) {
			if(name==null || n.equalsIgnoreCase(name)) {
				MIMEEntityImpl root = openMime.remove(n);
				if(save) {
					note.remove(n);
					root.flatten(note.items);
				}
			}
		}
		return true;
	}

	/** Computes the fields of the document's form: computed values, defaults of missing items, translations. */
	@Override
	public boolean computeWithForm(boolean doDataTypes, boolean raiseError) throws NotesException {
		// Input validation formulas are never run and both flags are ignored, so this always
		// returns true. Domino returns false on a failed validation, or throws when raiseError is
		// set.
		NNote form = db.model().design("form", note.text("Form"));
		if(form!=null) {
			try {
				for(Map<String,Object> f : form.<Map<String,Object>>designList("fields")) {
					String name = String.valueOf(f.get("name"));
					boolean computed = f.get("flags") instanceof List && ((List<?>)f.get("flags")).contains("COMPUTED");
					if(f.get("default")!=null && (computed || !note.has(name))) {
						note.set(name, single(Formula.compile(f.get("default").toString()).eval(new Formula.Context(note, db.session.user))));
					}
					if(f.get("translation")!=null) {
						note.set(name, single(Formula.compile(f.get("translation").toString()).eval(new Formula.Context(note, db.session.user))));
					}
				}
			} catch(IllegalArgumentException e) {
				throw error(ERR_FORMULA, e.getMessage(), e);
			}
		}
		return true;
	}

	private static Object single(List<Object> values) {
		return values.size()==1 ? values.get(0) : values;
	}

	@Override
	public boolean save() throws NotesException {
		closeMIMEEntities();
		db.save(note);
		return true;
	}

	@Override
	public boolean remove(boolean force) throws NotesException {
		// The force flag is ignored: the note is deleted even if the stored note changed since
		// this copy was read. Domino keeps a document that another user modified when force is
		// false.
		if(note.isNew() || note.deleted) {
			return false;
		}
		db.delete(note);
		note.deleted = true;
		return true;
	}
}
