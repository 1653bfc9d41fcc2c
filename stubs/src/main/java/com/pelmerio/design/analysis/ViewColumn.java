/* Stand-in for the vendor's design analysis model (not in this repository): a column of a view. */
package com.pelmerio.design.analysis;

import java.util.Collection;

public interface ViewColumn {
	enum SortOrder {
		ASCENDING, DESCENDING
	}

	enum Flag {
		COLOR
	}

	String getName();

	String getTitle();

	String getNativeValueExpression();

	String getValueExpression();

	String getSortExpression();

	/** null when the column is not sorted. */
	SortOrder getSortOrder();

	boolean isCategorized();

	boolean isHidden();

	Collection<Flag> getFlags();
}
