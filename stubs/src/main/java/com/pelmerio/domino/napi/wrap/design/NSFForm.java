/* Stand-in for the vendor's native binding (not in this repository): a form or subform (or the note of
 * a shared field). Its design note holds "$TITLE", design.fields, design.subforms (names of the
 * subforms it inserts) and design.actions. */
package com.pelmerio.domino.napi.wrap.design;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.wrap.NSFBase;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFNote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NSFForm extends NSFBase {
	private final NSFDatabase parent;
	final NNote note;

	NSFForm(NSFDatabase parent, NNote note) {
		super(parent);
		this.parent = parent;
		this.note = note;
	}

	public NSFDatabase getParent() throws DominoException {
		return parent;
	}

	public String getTitle() throws DominoException {
		return note.designTitle();
	}

	public List<String> getAliases() throws DominoException {
		return note.designAliases();
	}

	public boolean isSubform() throws DominoException {
		return note.kind.equals("subform");
	}

	/** The design note, opened (to be freed by the caller). */
	public NSFNote getNote() throws DominoException {
		return parent.getNoteByUNID(note.unid);
	}

	/** The fields, with those of the inserted subforms when asked. */
	public List<NSFFormField> getFields(boolean withSubforms) throws DominoException {
		List<NSFFormField> r = new ArrayList<NSFFormField>();
		for(Map<String,Object> f : note.<Map<String,Object>>designList("fields")) {
			r.add(new NSFFormField(this, f));
		}
		if(withSubforms) {
			for(Object name : note.designList("subforms")) {
				NNote sub = note.db.design("subform", name.toString());
				if(sub!=null) {
					r.addAll(new NSFForm(parent, sub).getFields(true));
				}
			}
		}
		return r;
	}

	public List<NSFAction> getActions() throws DominoException {
		return NSFAction.of(note);
	}
}
