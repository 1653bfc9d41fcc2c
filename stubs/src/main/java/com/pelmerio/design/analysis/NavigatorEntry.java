/* Stand-in for the vendor's design analysis model (not in this repository): one entry of an outline. */
package com.pelmerio.design.analysis;

public interface NavigatorEntry {
	enum Type {
		URL, VIEW, FORM
	}

	String getTitle();

	Type getType();

	/** The URL or the design element name. */
	String getTarget();
}
