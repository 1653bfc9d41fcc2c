/* Stand-in for the vendor's native binding (not in this repository): an action of a form or view
 * (design.actions: [{"title", "script"}]). */
package com.pelmerio.domino.napi.wrap.design;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NNote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NSFAction {
	private final Map<?,?> action;

	private NSFAction(Map<?,?> action) {
		this.action = action;
	}

	public static List<NSFAction> of(NNote design) throws DominoException {
		List<NSFAction> r = new ArrayList<NSFAction>();
		for(Map<?,?> a : design.<Map<?,?>>designList("actions")) {
			r.add(new NSFAction(a));
		}
		return r;
	}

	public String getTitle() throws DominoException {
		return String.valueOf(action.get("title"));
	}

	public String getScript() throws DominoException {
		return action.get("script")==null ? "" : action.get("script").toString();
	}
}
