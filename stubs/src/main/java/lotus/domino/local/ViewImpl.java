/* Stand-in for Domino's lotus.domino.View, ViewEntry and ViewNavigator (not in this repository): a view
 * of the in-memory model (its index is NView), its document entries and a navigator over them. The
 * index is always current, so automatic updates need no switch. */
package lotus.domino.local;

import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.c.NView;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;

public class ViewImpl extends BaseImpl implements lotus.domino.View {
	private final DatabaseImpl db;
	private final NNote design;

	ViewImpl(DatabaseImpl db, NNote design) {
		this.db = db;
		this.design = design;
	}

	@Override
	public String getName() {
		return design.designTitle();
	}

	@Override
	public Vector<String> getAliases() {
		return new Vector<String>(design.designAliases());
	}

	@Override
	public void setAutoUpdate(boolean update) {
	}

	@Override
	public ViewEntry getEntryByKey(Object key) {
		List<NView.Entry> r = NView.of(design).lookup(Collections.singletonList(key), true);
		return r.isEmpty() ? null : new Entry(r.get(0));
	}

	@Override
	public ViewNavigator createViewNav() {
		return new Navigator(NView.of(design).entries());
	}

	final class Entry extends BaseImpl implements ViewEntry {
		private final NView.Entry entry;

		Entry(NView.Entry entry) {
			this.entry = entry;
		}

		/** One value per column: a single value as it is, several as a Vector. */
		@Override
		public Vector<Object> getColumnValues() {
			Vector<Object> r = new Vector<Object>();
			for(List<Object> v : entry.columns) {
				r.add(v.size()==1 ? toLotus(v.get(0)) : toLotus(v));
			}
			return r;
		}

		@Override
		public Document getDocument() {
			return new DocumentImpl(db, entry.note.copy());
		}
	}

	final class Navigator extends BaseImpl implements ViewNavigator {
		private final List<NView.Entry> entries;
		private int next;

		Navigator(List<NView.Entry> entries) {
			this.entries = entries;
		}

		@Override
		public ViewEntry getFirstDocument() {
			next = 0;
			return getNextDocument();
		}

		@Override
		public ViewEntry getNextDocument() {
			return next<entries.size() ? new Entry(entries.get(next++)) : null;
		}

		/** Entries are read from memory, so there is no buffer to size. */
		@Override
		public void setBufferMaxEntries(int entries) {
		}
	}
}
