/* Stand-in for IBM's com.ibm.designer.domino.napi.NotesNote (not in this repository): a design note
 * opened for reading. */
package com.ibm.designer.domino.napi;

import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.NItem;
import com.pelmerio.domino.napi.c.NNote;

public class NotesNote {
	private final NNote note;
	private long handle;

	public NotesNote(NNote note) {
		this.note = note;
	}

	public NNote model() {
		return note;
	}

	public long getHandle() {
		if(handle==0) {
			handle = C.alloc(note);
		}
		return handle;
	}

	/** The values as text, joined by "|"; "" when there is no such item. */
	public String getItemValueAsString(String name) {
		NItem i = note.get(name);
		return i==null ? "" : String.join("|", i.texts());
	}

	public long getModifiedDateTimeSeconds() {
		return note.modified/1000;
	}

	public void recycle() {
		if(handle!=0) {
			C.free(handle);
			handle = 0;
		}
	}
}
