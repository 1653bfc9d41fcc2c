/* Stand-in for the vendor's native binding (not in this repository): entries read from a view. */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NView;

import java.util.ArrayList;
import java.util.List;

public class NSFViewEntryCollection extends NSFBase {
	public interface ViewEntryVisitor {
		void visit(NSFViewEntry entry) throws Exception;
	}

	private final NSFView view;
	private final List<NView.Entry> entries;
	private boolean readColumnNames = true;

	NSFViewEntryCollection(NSFView view, List<NView.Entry> entries) {
		super(view);
		this.view = view;
		this.entries = new ArrayList<NView.Entry>(entries);
	}

	/** What to read with each entry (the NIF READ_MASK flags); the model always has everything at hand. */
	public void setReadMask(int readMask) throws DominoException {
	}

	/** Whether column values are keyed by their programmatic names (else by position). */
	public void setReadColumnNames(boolean readColumnNames) throws DominoException {
		this.readColumnNames = readColumnNames;
	}

	public int getCount() throws DominoException {
		return entries.size();
	}

	public NSFViewEntry get(int index) throws DominoException {
		return index<entries.size() ? new NSFViewEntry(this, view, entries.get(index), readColumnNames) : null;
	}

	public NSFViewEntry getFirst() throws DominoException {
		return get(0);
	}

	/** Visits every entry; the entry is freed after its visit. */
	public void eachEntry(ViewEntryVisitor visitor) throws DominoException {
		for(int i = 0; i<entries.size(); i++) {
			NSFViewEntry e = get(i);
			try {
				visitor.visit(e);
			} catch(DominoException ex) {
				throw ex;
			} catch(Exception ex) {
				throw new DominoException(ex);
			} finally {
				e.free();
			}
		}
	}
}
