/*
 * Read-only description of how one array value maps onto Domino items: index base, prefix,
 * delimiter, initial indexing, compact and pattern settings, plus the item type, flags, converter
 * and user-data format that toFieldMapping hands to a single-element mapping.
 */
package com.pelmerio.domino.jstore.basic.field;

import com.pelmerio.domino.dsl.enums.DominoFlag;
import com.pelmerio.domino.dsl.enums.DominoType;
import com.pelmerio.domino.jstore.converters.ValueConverter;

import java.util.Set;

public interface ArrayFieldMapping {

	public static final char PATTERN_INDEX_PLACEHOLDER = '%';
	
	public boolean isZeroBased();

	public String getPelmerioField();

	public boolean isPrefix();

	public String getDelimiter();

	public boolean isInitialIndexed();

	public boolean isCompact();

	public String getPattern();

	/**
	 * Return a basic FieldMapping representing the element of this array
	 */
	public FieldMapping toFieldMapping();

	public DominoType getType();

	public Set<DominoFlag> getFlags();

	public ValueConverter getConverter();

	public String getUserDataFormatName();

	public boolean isNameRegex();

}
