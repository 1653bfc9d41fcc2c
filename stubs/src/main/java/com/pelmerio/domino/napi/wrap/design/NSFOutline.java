/* Stand-in for the vendor's native binding (not in this repository): an outline (its entries are read
 * through lotus.domino.Outline). */
package com.pelmerio.domino.napi.wrap.design;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.wrap.NSFDatabase;

import java.util.List;

public class NSFOutline {
	private final NSFDatabase parent;
	private final NNote note;

	NSFOutline(NSFDatabase parent, NNote note) {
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
}
