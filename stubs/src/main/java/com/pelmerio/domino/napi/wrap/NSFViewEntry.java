/* Stand-in for the vendor's native binding (not in this repository): one document entry of a view. */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NSFViewEntry extends NSFBase {
	private final NSFView view;
	private final NView.Entry entry;
	private final boolean byName;

	NSFViewEntry(NSFBase parent, NSFView view, NView.Entry entry, boolean byName) {
		super(parent);
		this.view = view;
		this.entry = entry;
		this.byName = byName;
	}

	public int getNoteId() throws DominoException {
		return entry.note.id;
	}

	public String getUniversalID() throws DominoException {
		return entry.note.unid;
	}

	/** Column values by programmatic column name (or position); single values unwrapped. */
	public Map<String,Object> getColumnValuesMap() throws DominoException {
		Map<String,Object> r = new LinkedHashMap<String,Object>();
		List<Map<String,Object>> cols = view.index().columns();
		for(int i = 0; i<entry.columns.size(); i++) {
			List<Object> v = entry.columns.get(i);
			Object[] values = v.toArray();
			for(int k = 0; k<values.length; k++) {
				values[k] = NSFItem.toJava(values[k]);
			}
			r.put(byName ? NView.columnName(cols.get(i), i) : Integer.toString(i), values.length==1 ? values[0] : values);
		}
		return r;
	}
}
