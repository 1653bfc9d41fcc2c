/* Stand-in for the vendor's native binding (not in this repository): an outline (its entries are read
 * through lotus.domino.Outline). */
package com.pelmerio.domino.napi.wrap.design;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.wrap.NSFDatabase;

import java.util.Collections;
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
		List<String> n = note.designNames();
		return n.isEmpty() ? "" : n.get(0);
	}

	public List<String> getAliases() throws DominoException {
		List<String> n = note.designNames();
		return n.size()<2 ? Collections.<String>emptyList() : n.subList(1, n.size());
	}
}
