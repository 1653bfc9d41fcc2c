/* Stand-in for the vendor's native binding (not in this repository): an open note, a working copy of
 * a note of the in-memory model that save() writes back. A note opened from a handle (of a lotus
 * Document) shares that Document's working copy. */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.NDirectory;
import com.pelmerio.domino.napi.c.NItem;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.enums.ItemFlag;
import com.pelmerio.domino.napi.struct.OID;
import com.pelmerio.domino.napi.util.DominoUtils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

public class NSFNote extends NSFBase {
	public interface NSFNoteItemProc {
		void callback(String itemName, Object[] value) throws Exception;
	}

	private final NSFDatabase parent;
	final NNote note;
	private long handle;
	private boolean ownsHandle;

	NSFNote(NSFDatabase parent, NNote note, long handle, boolean ownsHandle) {
		super(parent);
		this.parent = parent;
		this.note = note;
		this.handle = handle;
		this.ownsHandle = ownsHandle;
	}

	@Override
	protected void release() {
		if(ownsHandle) {
			C.free(handle);
		}
	}

	public NSFDatabase getParent() {
		return parent;
	}

	/** A handle on this working copy in C's handle table. */
	public long getHandle() throws DominoException {
		if(handle==0) {
			handle = C.alloc(note);
			ownsHandle = true;
		}
		return handle;
	}

	public int getNoteID() throws DominoException {
		return note.id;
	}

	public String getUniversalID() throws DominoException {
		return note.unid;
	}

	public Date getCreated() throws DominoException {
		return new Date(note.createdTime());
	}

	public NSFDateTime getAddedToFile() throws DominoException {
		return time(note.addedToFile);
	}

	public NSFDateTime getModifiedInFile() throws DominoException {
		return time(note.modified);
	}

	public NSFDateTime getSequenceModified() throws DominoException {
		return time(note.seqTime);
	}

	private static NSFDateTime time(long millis) {
		return new NSFDateTime(new com.pelmerio.domino.napi.c.NTime(millis));
	}

	public void setSequence(int sequence) throws DominoException {
		note.seq = sequence;
	}

	public void setSequenceModified(NSFDateTime time) throws DominoException {
		note.seqTime = time.time.millis;
	}

	public OID getOID() throws DominoException {
		return parent.getSession().struct(new OID(note.created, note.seq, note.seqTime));
	}

	public String getParentDocumentUNID() throws DominoException {
		return note.text("$REF");
	}

	public void setParentDocumentUNID(String unid) throws DominoException {
		note.set("$REF", unid);
	}

	/** The note IDs of the direct responses to this note. */
	public int[] getResponses() throws DominoException {
		List<Integer> ids = new ArrayList<Integer>();
		for(NNote n : parent.db.notes(NNote.classOf("document"), false)) {
			if(n.text("$REF").equalsIgnoreCase(note.unid)) {
				ids.add(n.id);
			}
		}
		return ids.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The profile name of a profile document ("$Name" is "$profile_NNNname_user"), else null. */
	public String getProfileName() throws DominoException {
		Matcher m = DominoUtils.PATTERN_PROFILE_NAME.matcher(note.text("$Name"));
		return m.matches() ? DominoUtils.getProfileForm(m.group()) : null;
	}

	public List<NSFView> getContainingFolders() throws DominoException {
		List<NSFView> r = new ArrayList<NSFView>();
		for(NNote f : parent.db.notes(NNote.classOf("folder"), false)) {
			for(Object u : f.designList("documents")) {
				if(note.unid.equalsIgnoreCase(u.toString())) {
					r.add(new NSFView(parent, f));
					break;
				}
			}
		}
		return r;
	}

	// --- Items

	public boolean hasItem(String name) throws DominoException {
		return note.has(name);
	}

	public boolean hasEmbedded() throws DominoException {
		for(NItem i : note.items) {
			if(i.type==NItem.FILE) {
				return true;
			}
		}
		return false;
	}

	public NSFItem getFirstItem(String name) throws DominoException {
		NItem i = note.get(name);
		return i==null ? null : NSFItem.wrap(this, i);
	}

	public List<NSFItem> getAllItems(String name) throws DominoException {
		List<NSFItem> r = new ArrayList<NSFItem>();
		for(NItem i : note.getAll(name)) {
			r.add(NSFItem.wrap(this, i));
		}
		return r;
	}

	public List<NSFItem> getItems() throws DominoException {
		List<NSFItem> r = new ArrayList<NSFItem>();
		for(NItem i : new ArrayList<NItem>(note.items)) {
			r.add(NSFItem.wrap(this, i));
		}
		return r;
	}

	public void removeItem(String name) throws DominoException {
		note.remove(name);
	}

	/** The values of the first item of that name, null when there is none. */
	public Object get(String name) throws DominoException {
		NItem i = note.get(name);
		return i==null ? null : NSFItem.values(i);
	}

	/**
	 * The first value as String, Integer (int.class too), Long, Number or NSFDateTime, or every value as
	 * String[] or NSFDateTime[]; null when there is no such item or value.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String name, Class<T> type) throws DominoException {
		NItem i = note.get(name);
		if(i==null) {
			return null;
		}
		Object[] values = NSFItem.values(i);
		if(type.isArray()) {
			Object r = Array.newInstance(type.getComponentType(), values.length);
			for(int k = 0; k<values.length; k++) {
				Array.set(r, k, NSFItem.convert(values[k], type.getComponentType()));
			}
			return (T)r;
		}
		return values.length==0 ? null : (T)NSFItem.convert(values[0], type);
	}

	public String getAsString(String name, char separator) throws DominoException {
		NItem i = note.get(name);
		StringBuilder b = new StringBuilder();
		if(i!=null) {
			for(String s : i.texts()) {
				b.append(b.length()>0 ? String.valueOf(separator) : "").append(s);
			}
		}
		return b.toString();
	}

	public void eachItemValue(NSFNoteItemProc proc) throws DominoException {
		for(NItem i : new ArrayList<NItem>(note.items)) {
			try {
				proc.callback(i.name, NSFItem.values(i));
			} catch(DominoException e) {
				throw e;
			} catch(Exception e) {
				throw new DominoException(e);
			}
		}
	}

	/** Replaces the item with a summary item for the value (text, number, date/time or a list of them). */
	public void set(String name, Object value) throws DominoException {
		set(name, value, (short)1);
	}

	/** As set(name, value), with item flags: 0 makes a non-summary item. */
	public void set(String name, Object value, short flags) throws DominoException {
		NItem i = note.set(name, NSFItem.toModel(value));
		if((flags & 1)==0) {
			i.flags.remove(ItemFlag.SUMMARY);
		}
	}

	public HTMLExporter createHTMLExporter(String itemName) throws DominoException {
		return new HTMLExporter(this, itemName);
	}

	// --- Saving

	public void save() throws DominoException {
		save(0);
	}

	/** Writes the note to its database; the flags are those of NSFNoteUpdate (8 keeps the sequence set). */
	public void save(int flags) throws DominoException {
		parent.checkAccess(NDirectory.neededToSave(note));
		try {
			parent.db.save(note, flags);
		} catch(IOException e) {
			throw new DominoException(e, DominoException.ERR_IO, "Cannot save note {0} in {1}: {2}", note.unid, parent.db.path, e.getMessage());
		}
	}

	@Override
	public String toString() {
		return "NSFNote["+note.unid+" in "+parent.db.path+"]";
	}
}
