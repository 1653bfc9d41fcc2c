/* Stand-in for the vendor's design analysis model (not in this repository): a named query over the documents. */
package com.pelmerio.design.analysis;

import java.util.List;

public interface StoredCursor {
	String getName();

	/** JSON query text. */
	String getQuery();

	/** JSON object text: property name to value expression. */
	String getExtract();

	List<String> getOrderBy();

	int getCategoryCount();
}
