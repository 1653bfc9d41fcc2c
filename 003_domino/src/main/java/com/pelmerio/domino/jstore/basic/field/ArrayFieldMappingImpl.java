/*
 * Mutable, chainable implementation of ArrayFieldMapping. Each setter stores its argument and
 * returns this, so a mapping is built in one expression from the type given to the constructor.
 * Getters return the stored values as they are. toFieldMapping copies only the element-level
 * settings into a new FieldMappingImpl.
 */
package com.pelmerio.domino.jstore.basic.field;

import com.pelmerio.domino.dsl.enums.DominoFlag;
import com.pelmerio.domino.dsl.enums.DominoType;
import com.pelmerio.domino.jstore.converters.ValueConverter;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public class ArrayFieldMappingImpl implements ArrayFieldMapping {

	/**
	 * Defaults apply until a setter runs: one-based indexes, no prefix, empty delimiter, initial
	 * indexing on, not compact.
	 */
	private boolean zeroBased = false;
	private String pelmerioField;
	private boolean prefix = false;
	private String delimiter = "";
	private boolean initialIndexed = true;
	
	private DominoType type;
	private ValueConverter converter;
	/**
	 * Stays null until a flags setter runs, so getFlags can return null. toFieldMapping then
	 * passes null to FieldMappingImpl.flags, which turns it into an empty set.
	 */
	private EnumSet<DominoFlag> flags;
	private boolean compact = false;
	private String userDataFormatName;
	private boolean nameRegex;
	private String pattern;

	/**
	 * A null type is stored here as is. FieldMappingImpl replaces it with TEXT only when
	 * toFieldMapping builds the element mapping.
	 */
	public ArrayFieldMappingImpl(DominoType type) {
		this.type = type;
	}
	@Override
	public DominoType getType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see com.pelmerio.domino.jstore.basic.field.ArrayFieldMapping#isZeroBased()
	 */
	@Override
	public boolean isZeroBased() {
		return this.zeroBased;
	}

	public ArrayFieldMappingImpl zeroBased(boolean zeroBased) {
		this.zeroBased = zeroBased;
		return this;
	}

	/* (non-Javadoc)
	 * @see com.pelmerio.domino.jstore.basic.field.ArrayFieldMapping#getPelmerioField()
	 */
	@Override
	public String getPelmerioField() {
		return this.pelmerioField;
	}

	public ArrayFieldMappingImpl pelmerioField(String pelmerioField) {
		this.pelmerioField = pelmerioField;
		return this;
	}

	/* (non-Javadoc)
	 * @see com.pelmerio.domino.jstore.basic.field.ArrayFieldMapping#isPrefix()
	 */
	@Override
	public boolean isPrefix() {
		return this.prefix;
	}

	public ArrayFieldMappingImpl prefix(boolean prefix) {
		this.prefix = prefix;
		return this;
	}

	/* (non-Javadoc)
	 * @see com.pelmerio.domino.jstore.basic.field.ArrayFieldMapping#getDelimiter()
	 */
	@Override
	public String getDelimiter() {
		return this.delimiter;
	}

	public ArrayFieldMappingImpl delimiter(String delimiter) {
		this.delimiter = delimiter;
		return this;
	}

	/* (non-Javadoc)
	 * @see com.pelmerio.domino.jstore.basic.field.ArrayFieldMapping#isInitialIndexed()
	 */
	@Override
	public boolean isInitialIndexed() {
		return this.initialIndexed;
	}

	public ArrayFieldMappingImpl initialIndexed(boolean initialIndexed) {
		this.initialIndexed = initialIndexed;
		return this;
	}

	@Override
	public ValueConverter getConverter() {
		return this.converter;
	}

	public ArrayFieldMappingImpl converter(ValueConverter converter) {
		this.converter = converter;
		return this;
	}
	
	@Override
	public Set<DominoFlag> getFlags() {
		// Returns the stored set itself, so a caller's changes reach this mapping.
		// FieldMappingImpl.getFlags returns a clone instead.
		return this.flags;
	}
	
	/**
	 * EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not an
	 * EnumSet, and NullPointerException for null. Implied flags are added for the given flags
	 * only, so a flag implied by an implied flag is not added.
	 */
	public ArrayFieldMappingImpl flags(Collection<DominoFlag> flags) {
		this.flags = EnumSet.copyOf(flags);
		for(DominoFlag flag : flags) {
			this.flags.addAll(flag.getImplied());
		}
		return this;
	}
	public ArrayFieldMappingImpl flags(DominoFlag... flags) {
		// Passing no flags gives an empty list, and copyOf then throws IllegalArgumentException.
		// Implied flags expand one level, as in the collection overload.
		this.flags = EnumSet.copyOf(Arrays.asList(flags));
		for(DominoFlag flag : flags) {
			this.flags.addAll(flag.getImplied());
		}
		return this;
	}
	
	
	public ArrayFieldMappingImpl compact(boolean compact) {
		this.compact = compact;
		return this;
	}
	@Override
	public boolean isCompact() {
		return compact;
	}

	public ArrayFieldMappingImpl userDataFormatName(String userDataFormatName) {
		this.userDataFormatName = userDataFormatName;
		return this;
	}
	@Override
	public String getUserDataFormatName() {
		return this.userDataFormatName;
	}

	public ArrayFieldMappingImpl nameRegex(boolean nameRegex) {
		this.nameRegex = nameRegex;
		return this;
	}
	@Override
	public boolean isNameRegex() {
		return this.nameRegex;
	}
	
	public ArrayFieldMappingImpl pattern(String pattern) {
		this.pattern = pattern;
		return this;
	}
	@Override
	public String getPattern() {
		return pattern;
	}
	
	@Override
	public FieldMapping toFieldMapping() {
		// Only type, flags, converter and user data format name carry over; Pelmerio field, pattern
		// and index settings stay on the array mapping.
		return new FieldMappingImpl(type)
			.flags(flags)
			.converter(converter)
			.userDataFormatName(userDataFormatName);
	}
}
