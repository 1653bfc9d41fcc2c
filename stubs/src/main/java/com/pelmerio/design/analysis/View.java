/* Stand-in for the vendor's design analysis model (not in this repository): a view and its columns. */
package com.pelmerio.design.analysis;

import java.util.List;

public interface View {
	String getName();

	List<String> getAliases();

	List<ViewColumn> getColumns();

	/** The selection formula as written in the design. */
	String getNativeSelectionQuery();

	/** The selection formula translated to a JSON query, "" when it can't be translated. */
	String getSelectionQuery();

	String getNativeFormFormula();

	String getEntryDetailForm();

	String getEntryEditForm();

	boolean isSystemView();

	List<Action> getActions();
}
