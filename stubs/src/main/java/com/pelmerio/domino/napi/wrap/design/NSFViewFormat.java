/* Stand-in for the vendor's native binding (not in this repository): the column format of a view. */
package com.pelmerio.domino.napi.wrap.design;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NSFViewFormat {
	private final NView view;

	public NSFViewFormat(NView view) {
		this.view = view;
	}

	public List<NSFViewColumn> getColumns() throws DominoException {
		List<NSFViewColumn> r = new ArrayList<NSFViewColumn>();
		List<Map<String,Object>> cols = view.columns();
		for(int i = 0; i<cols.size(); i++) {
			r.add(new NSFViewColumn(cols.get(i), i));
		}
		return r;
	}
}
