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
		Object actions = design.design==null ? null : design.design.get("actions");
		if(actions instanceof List) {
			for(Object a : (List<?>)actions) {
				r.add(new NSFAction((Map<?,?>)a));
			}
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
