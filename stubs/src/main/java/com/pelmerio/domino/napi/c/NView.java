/* Stand-in for a Domino view index (not in this repository): the documents that a view or folder of
 * the in-memory model selects, with their column values, sorted by the sorted columns. The view's
 * design note holds "$TITLE", "$Formula" (selection) and design.columns: [{"title", "name", "item" or
 * "formula", "sort": "ascending"|"descending", "categorized", "hidden", "multi" (one entry per value),
 * "color"}]; a folder holds design.documents: [UNIDs]. */
package com.pelmerio.domino.napi.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class NView {
	public static final class Entry {
		public final NNote note;
		/** One list of values per column. */
		public final List<List<Object>> columns;

		Entry(NNote note, List<List<Object>> columns) {
			this.note = note;
			this.columns = columns;
		}
	}

	private static final Map<NNote,NView> CACHE = new WeakHashMap<NNote,NView>();

	public final NNote design;
	private List<Entry> entries;
	private int builtAt = -1;

	private NView(NNote design) {
		this.design = design;
	}

	public static synchronized NView of(NNote design) {
		NView v = CACHE.get(design);
		if(v==null) {
			v = new NView(design);
			CACHE.put(design, v);
		}
		return v;
	}

	public List<Map<String,Object>> columns() {
		return design.designList("columns");
	}

	/** The programmatic name of a column: its "name", else its item, else "$" and its position. */
	public static String columnName(Map<String,Object> col, int index) {
		Object n = col.get("name")!=null ? col.get("name") : col.get("item");
		return n==null ? "$"+index : n.toString();
	}

	public static boolean flag(Map<String,Object> col, String key) {
		return Boolean.TRUE.equals(col.get(key)) || (key.equals("sort") && col.get("sort")!=null) || (key.equals("descending") && "descending".equals(col.get("sort")));
	}

	/** The entries, rebuilt when the database changed since the last call. */
	public synchronized List<Entry> entries() {
		NDatabase db = design.db;
		if(entries!=null && builtAt==db.changeCount) {
			return entries;
		}
		int stamp = db.changeCount;
		List<Map<String,Object>> cols = columns();
		List<Formula> formulas = new ArrayList<Formula>();
		for(Map<String,Object> col : cols) {
			formulas.add(col.get("formula")==null ? null : Formula.compile(col.get("formula").toString()));
		}
		List<NNote> docs = db.notes(NNote.classOf("document"), false);
		List<Entry> result = new ArrayList<Entry>();
		if(design.kind.equals("folder")) {
			docs.clear();
			for(Object u : design.designList("documents")) {
				NNote n = db.storedByUnid(u.toString());
				if(n!=null && !n.deleted) {
					docs.add(n);
				}
			}
		}
		Formula selection = design.kind.equals("folder") ? null : Formula.compile(design.has("$Formula") ? design.text("$Formula") : "SELECT @All");
		for(NNote doc : docs) {
			Formula.Context ctx = new Formula.Context(doc, null);
			if(selection!=null && !selection.matches(ctx)) {
				continue;
			}
			List<List<Object>> values = new ArrayList<List<Object>>();
			int multi = -1;
			for(int i = 0; i<cols.size(); i++) {
				List<Object> v;
				if(formulas.get(i)!=null) {
					v = formulas.get(i).eval(ctx);
				} else {
					NItem item = cols.get(i).get("item")==null ? null : doc.get(cols.get(i).get("item").toString());
					v = item==null ? Collections.<Object>singletonList("") : item.plainValues();
				}
				values.add(v);
				if(multi<0 && flag(cols.get(i), "multi") && v.size()>1) {
					multi = i;
				}
			}
			if(multi<0) {
				result.add(new Entry(doc, values));
			} else {
				for(Object one : values.get(multi)) {
					List<List<Object>> copy = new ArrayList<List<Object>>(values);
					copy.set(multi, Collections.singletonList(one));
					result.add(new Entry(doc, copy));
				}
			}
		}
		final List<Integer> sorted = sortedColumns();
		Collections.sort(result, new Comparator<Entry>() {
			@Override
			public int compare(Entry a, Entry b) {
				for(int i : sorted) {
					int c = compareValues(first(a.columns.get(i)), first(b.columns.get(i)));
					if(c!=0) {
						return flag(columns().get(i), "descending") ? -c : c;
					}
				}
				return 0;
			}
		});
		entries = result;
		builtAt = stamp;
		return entries;
	}

	public List<Integer> sortedColumns() {
		List<Integer> r = new ArrayList<Integer>();
		List<Map<String,Object>> cols = columns();
		for(int i = 0; i<cols.size(); i++) {
			// Categorized columns only take part in sorting here, and no category entries are
			// made. A Domino view index, by contrast, holds a category row above each group.
			if(flag(cols.get(i), "sort") || flag(cols.get(i), "categorized")) {
				r.add(i);
			}
		}
		return r;
	}

	/** The entries whose sorted columns match the keys, in order; exact or by text prefix. */
	public List<Entry> lookup(List<?> keys, boolean exact) {
		List<Integer> sorted = sortedColumns();
		List<Entry> r = new ArrayList<Entry>();
		for(Entry e : entries()) {
			boolean ok = keys.size()<=sorted.size();
			for(int k = 0; ok && k<keys.size(); k++) {
				Object key = keys.get(k), value = first(e.columns.get(sorted.get(k)));
				String ks = C.toText(key==null ? "" : key), vs = C.toText(value);
				ok = exact || k<keys.size()-1 ? vs.equalsIgnoreCase(ks) : vs.toLowerCase().startsWith(ks.toLowerCase());
			}
			if(ok) {
				r.add(e);
			}
		}
		return r;
	}

	static Object first(List<Object> v) {
		return v.isEmpty() ? "" : v.get(0);
	}

	static int compareValues(Object a, Object b) {
		if(a instanceof Double && b instanceof Double) {
			return ((Double)a).compareTo((Double)b);
		}
		if(a instanceof NTime && b instanceof NTime) {
			return ((NTime)a).compareTo((NTime)b);
		}
		return String.CASE_INSENSITIVE_ORDER.compare(C.toText(a), C.toText(b));
	}
}
