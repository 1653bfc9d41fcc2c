/* Stand-in for the vendor's native binding (not in this repository): a view or folder of an open
 * database, over the model's view index (NView). */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.c.NView;
import com.pelmerio.domino.napi.wrap.design.NSFAction;
import com.pelmerio.domino.napi.wrap.design.NSFViewFormat;

import java.util.Collections;
import java.util.List;

public class NSFView extends NSFBase {
	private final NSFDatabase parent;
	private final NNote design;

	public NSFView(NSFDatabase parent, NNote design) {
		super(parent);
		this.parent = parent;
		this.design = design;
	}

	NView index() {
		return NView.of(design);
	}

	public NSFDatabase getParent() throws DominoException {
		return parent;
	}

	public String getTitle() throws DominoException {
		return design.designTitle();
	}

	public List<String> getAliases() throws DominoException {
		return design.designAliases();
	}

	/** The name code uses: the last alias, or the title. */
	public String getProgrammaticTitle() throws DominoException {
		List<String> n = design.designNames();
		return n.isEmpty() ? "" : n.get(n.size()-1);
	}

	public boolean isFolder() throws DominoException {
		return design.kind.equals("folder");
	}

	public NSFFormula getSelectionFormula() throws DominoException {
		return design.has("$Formula") ? new NSFFormula(this, design.text("$Formula")) : null;
	}

	public NSFFormula getFormFormula() throws DominoException {
		return design.has("$FormFormula") ? new NSFFormula(this, design.text("$FormFormula")) : null;
	}

	public NSFViewFormat getFormat() throws DominoException {
		return new NSFViewFormat(index());
	}

	public List<NSFAction> getActions() throws DominoException {
		return NSFAction.of(design);
	}

	/** Rebuilds the index if the database changed; entries are always current here. */
	public void refresh() throws DominoException {
		index().entries();
	}

	public NSFViewEntryCollection getAllEntries() throws DominoException {
		return new NSFViewEntryCollection(this, index().entries());
	}

	/** "count" entries from position "start" (0-based). */
	public NSFViewEntryCollection getEntries(int start, int count) throws DominoException {
		List<NView.Entry> all = index().entries();
		int from = Math.min(start, all.size());
		return new NSFViewEntryCollection(this, all.subList(from, Math.min(all.size(), from+count)));
	}

	public NSFViewEntryCollection getAllNoteEntriesByKey(String key, boolean exact) throws DominoException {
		return new NSFViewEntryCollection(this, index().lookup(Collections.singletonList(key), exact));
	}

	public NSFNote getFirstNoteByKey(String key, boolean exact) throws DominoException {
		return getFirstNoteByKey(Collections.singletonList(key), exact);
	}

	/** The first document whose sorted columns match the keys, opened (to be freed), or null. */
	public NSFNote getFirstNoteByKey(List<?> keys, boolean exact) throws DominoException {
		List<NView.Entry> r = index().lookup(keys, exact);
		return r.isEmpty() ? null : parent.getNoteByUNID(r.get(0).note.unid);
	}
}
