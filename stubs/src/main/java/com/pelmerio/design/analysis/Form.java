/* Stand-in for the vendor's design analysis model (not in this repository): a form and its fields. */
package com.pelmerio.design.analysis;

import java.util.List;

public interface Form {
	String getName();

	List<String> getAliases();

	List<FormField> getFields();

	List<Action> getActions();

	/** Design-internal forms (replication, "$$" names), left out of generated output. */
	boolean isSystemForm();

	/** The form rendered as HTML, or null when it has none. */
	String getHtmlTemplate();
}
