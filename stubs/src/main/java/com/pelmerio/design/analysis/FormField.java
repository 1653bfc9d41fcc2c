/* Stand-in for the vendor's design analysis model (not in this repository): a field of a form. */
package com.pelmerio.design.analysis;

import java.util.List;
import java.util.Set;

public interface FormField {
	/** The kind of value the field stores. */
	enum Type {
		TEXT, NUMBER, DATETIME, RICHTEXT, BOOLEAN
	}

	/** How the field is shown for input. */
	enum UIType {
		NORMAL, DIALOGLIST, CHECKBOX, RADIO, LISTBOX, DROPDOWN, PASSWORD, TIMEZONE, COLOR_PICKER, TEXTAREA
	}

	/** Whether the user types the value or a formula computes it. */
	enum InputType {
		NORMAL, COMPUTED, COMPUTED_FOR_DISPLAY
	}

	enum Flag {
		MULTIPLE, AUTHORS, NAMES, READERS
	}

	String getName();

	String getLabel();

	Type getType();

	UIType getUIType();

	InputType getInputType();

	Set<Flag> getFlags();

	/** Keyword choices, each "label" or "label|value". */
	List<String> getValueOptions();

	String getPlaceholder();

	boolean isAllowUserKeywords();

	boolean isRequired();

	Object getDefaultValue();

	String getNativeDefaultValueScript();

	String getNativeTranslationScript();

	String getNativeValidationScript();

	String getNativeValueChoicesScript();
}
