/* Stand-in for the vendor's design analysis model (not in this repository): the design of one database. */
package com.pelmerio.design.analysis;

import java.util.Collection;

public interface Analysis {
	String getName();

	String getTitle();

	Collection<Form> getForms() throws Exception;

	Collection<View> getViews() throws Exception;

	Collection<Navigator> getNavigators() throws Exception;

	Collection<StoredCursor> getStoredCursors() throws Exception;

	ACL getACL() throws Exception;
}
