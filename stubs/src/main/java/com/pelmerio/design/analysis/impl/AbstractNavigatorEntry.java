/* Stand-in for the vendor's design analysis base classes (not in this repository): a navigator entry's title, type and target. */
package com.pelmerio.design.analysis.impl;

import com.pelmerio.design.analysis.NavigatorEntry;

public abstract class AbstractNavigatorEntry implements NavigatorEntry {
	private final String title;
	private final Type type;
	private final String target;

	protected AbstractNavigatorEntry(String title, Type type, String target) {
		this.title = title;
		this.type = type;
		this.target = target;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public String getTarget() {
		return target;
	}
}
