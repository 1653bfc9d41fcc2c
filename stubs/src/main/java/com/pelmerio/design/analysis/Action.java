/* Stand-in for the vendor's design analysis model (not in this repository): an action of a form or view. */
package com.pelmerio.design.analysis;

public interface Action {
	String getTitle();

	String getScript();
}
