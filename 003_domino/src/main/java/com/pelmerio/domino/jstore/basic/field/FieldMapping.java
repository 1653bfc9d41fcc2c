package com.pelmerio.domino.jstore.basic.field;

import com.pelmerio.domino.dsl.enums.DominoFlag;
import com.pelmerio.domino.dsl.enums.DominoType;
import com.pelmerio.domino.jstore.converters.ValueConverter;

import java.util.Locale;
import java.util.Set;

public interface FieldMapping {

	/**
	 * Indicates the format in which the data is stored in the Domino item.
	 */
	public DominoType getType();

	/**
	 * Retrieve the flags applied to the Domino item.
	 */
	public Set<DominoFlag> getFlags();

	/**
	 * A value converter to convert the object between the Domino representation and
	 * the JSON representation.
	 */
	public ValueConverter getConverter();

	/**
	 * Name of the JSON field this item maps to; null when it is not set.
	 */
	public String getPelmerioField();

	/**
	 * Retrieve the format name for the item data when it is stored as user data.
	 */
	public String getUserDataFormatName();
	
	/**
	 * When true, the Domino item name is treated as a regular expression rather than an exact
	 * name.
	 */
	public boolean isNameRegex();
	
	/**
	 * Whether the converter should be applied even where it would otherwise be skipped.
	 */
	public boolean isForceConverters();
	
	/**
	 * Retrieve the locale for converter on a specific field (example: date format)
	 */
	public Locale getLocale();
}
