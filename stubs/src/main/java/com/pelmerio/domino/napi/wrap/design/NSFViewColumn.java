/* Stand-in for the vendor's native binding (not in this repository): a view column
 * ({"title", "name", "item" or "formula", "sort", "categorized", "hidden", "color"}). */
package com.pelmerio.domino.napi.wrap.design;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.c.NView;
import com.pelmerio.domino.napi.enums.VCF1;
import com.pelmerio.domino.napi.enums.VCF3;
import com.pelmerio.domino.napi.wrap.NSFFormula;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class NSFViewColumn {
	private final Map<String,Object> column;
	private final int index;

	NSFViewColumn(Map<String,Object> column, int index) {
		this.column = column;
		this.index = index;
	}

	public String getName() throws DominoException {
		return NView.columnName(column, index);
	}

	public String getTitle() throws DominoException {
		return column.get("title")==null ? "" : column.get("title").toString();
	}

	/** The column formula; "" for a column that shows an item. */
	public NSFFormula getFormula(DominoAPI api) throws DominoException {
		return new NSFFormula(null, column.get("formula")==null ? "" : column.get("formula").toString());
	}

	public Set<VCF1> getFlags() throws DominoException {
		Set<VCF1> r = EnumSet.noneOf(VCF1.class);
		if(NView.flag(column, "sort")) {
			r.add(VCF1.Sort);
		}
		if(NView.flag(column, "descending")) {
			r.add(VCF1.SortDescending);
		}
		if(NView.flag(column, "categorized")) {
			r.add(VCF1.SortCategorize);
		}
		if(NView.flag(column, "hidden")) {
			r.add(VCF1.Hidden);
		}
		return r;
	}

	public Set<VCF3> getFlags3() throws DominoException {
		return NView.flag(column, "color") ? EnumSet.of(VCF3.Color) : EnumSet.noneOf(VCF3.class);
	}
}
