/* Stand-in for Domino's lotus.domino.Outline and OutlineEntry (not in this repository): the entries of
 * an outline (design.entries of its note: [{"label", "type": "view"|"form"|"url"|"otherViews",
 * "element", "url"}]). */
package lotus.domino.local;

import com.pelmerio.domino.napi.c.NNote;

import java.util.List;
import java.util.Map;

import lotus.domino.Outline;
import lotus.domino.OutlineEntry;

public class OutlineImpl extends BaseImpl implements Outline {
	/** Entry types and classes of the back-end classes. */
	private static final int TYPE_OTHER_VIEWS = 1588, TYPE_URL = 2185, TYPE_NAMED_ELEMENT = 2187, CLASS_VIEW = 2191, CLASS_FORM = 2192;

	private final List<Map<String,Object>> entries;

	OutlineImpl(NNote note) {
		entries = note.designList("entries");
	}

	@Override
	public OutlineEntry getFirst() {
		return entries.isEmpty() ? null : new Entry(0);
	}

	@Override
	public OutlineEntry getNext(OutlineEntry entry) {
		int i = ((Entry)entry).index+1;
		return i<entries.size() ? new Entry(i) : null;
	}

	final class Entry extends BaseImpl implements OutlineEntry {
		final int index;

		Entry(int index) {
			this.index = index;
		}

		private String get(String key) {
			Object v = entries.get(index).get(key);
			return v==null ? "" : v.toString();
		}

		@Override
		public String getLabel() {
			return get("label");
		}

		@Override
		public int getType() {
			// Only three types come back here: any other type, or none, gives the named-element
			// type, whereas Domino's outline entries can also be actions or note links.
			String t = get("type");
			return t.equals("otherViews") ? TYPE_OTHER_VIEWS : t.equals("url") ? TYPE_URL : TYPE_NAMED_ELEMENT;
		}

		@Override
		public int getEntryClass() {
			return get("type").equals("form") ? CLASS_FORM : CLASS_VIEW;
		}

		@Override
		public String getURL() {
			return get("url");
		}

		@Override
		public String getNamedElement() {
			return get("element");
		}
	}
}
