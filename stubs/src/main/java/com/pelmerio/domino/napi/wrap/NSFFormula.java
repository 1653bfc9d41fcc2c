/* Stand-in for the vendor's native binding (not in this repository): the text of a formula of a
 * design element (view selection, column, field formulas). */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.DominoException;

public class NSFFormula extends NSFBase {
	private final String text;

	public NSFFormula(NSFBase parent, String text) {
		super(parent);
		this.text = text;
	}

	/** The formula text; with selection true a selection formula starts with "SELECT ". */
	public String getFormulaText(boolean selection) throws DominoException {
		String t = text.trim();
		if(selection && !t.regionMatches(true, 0, "SELECT", 0, 6)) {
			return "SELECT "+t;
		}
		return text;
	}
}
