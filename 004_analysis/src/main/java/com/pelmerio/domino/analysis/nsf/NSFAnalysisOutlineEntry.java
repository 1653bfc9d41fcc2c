/*
 * Navigator entry holding a title, a type and a target (a URL or a design element name), all
 * passed unchanged to the base class.
 */
package com.pelmerio.domino.analysis.nsf;

import com.pelmerio.design.analysis.NavigatorEntry;
import com.pelmerio.design.analysis.impl.AbstractNavigatorEntry;

public class NSFAnalysisOutlineEntry extends AbstractNavigatorEntry {

	public NSFAnalysisOutlineEntry(String title, NavigatorEntry.Type type, String target) {
		super(title, type, target);
	}

}
