/* Stand-in for the vendor's native binding (not in this repository): the design elements of a
 * database: forms and subforms, shared fields and outlines (design notes of the model). */
package com.pelmerio.domino.napi.wrap.design;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.NDatabase;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.wrap.NSFDatabase;

import java.util.ArrayList;
import java.util.List;

public class NSFDesign {
	private final NSFDatabase db;

	public NSFDesign(NSFDatabase db) {
		this.db = db;
	}

	NDatabase model() {
		return (NDatabase)C.get(db.getHandle());
	}

	public List<NSFForm> getForms() throws DominoException {
		List<NSFForm> r = new ArrayList<NSFForm>();
		for(NNote n : model().notes(NNote.classOf("form"), false)) {
			if(n.kind.equals("form") || n.kind.equals("subform")) {
				r.add(new NSFForm(db, n));
			}
		}
		return r;
	}

	public List<NSFOutline> getOutlines() throws DominoException {
		List<NSFOutline> r = new ArrayList<NSFOutline>();
		for(NNote n : model().notes(NNote.classOf("outline"), false)) {
			r.add(new NSFOutline(db, n));
		}
		return r;
	}

	/** The shared field of that name; the caller frees its parent. */
	public NSFFormField getSharedField(String name) throws DominoException {
		NNote n = model().design("field", name);
		if(n==null) {
			return null;
		}
		List<NSFFormField> fields = new NSFForm(db, n).getFields(false);
		return fields.isEmpty() ? null : fields.get(0);
	}
}
