/* Stand-in for the vendor's design analysis model (not in this repository): an outline of the application. */
package com.pelmerio.design.analysis;

import java.util.List;

public interface Navigator {
	String getName();

	List<String> getAliases();

	List<NavigatorEntry> getEntries();
}
