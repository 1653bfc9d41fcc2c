/* Stand-in for the vendor's design analysis base classes (not in this repository): an action as a title and its script. */
package com.pelmerio.design.analysis.impl;

import com.pelmerio.design.analysis.Action;

public class GenericAction implements Action {
	private final String title;
	private final String script;

	public GenericAction(String title, String script) {
		this.title = title;
		this.script = script;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getScript() {
		return script;
	}
}
