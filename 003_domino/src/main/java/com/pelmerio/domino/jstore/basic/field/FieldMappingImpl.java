/*
 * Chainable FieldMapping for a single Domino item. It holds the item type, flags with their
 * implied flags, converter, field name, user-data format name, regex-name flag, forced-converter
 * flag and locale. Every constructor turns a null type into TEXT. After construction the flag set
 * is never null. getFlags returns a copy, so callers cannot change the stored set.
 */
package com.pelmerio.domino.jstore.basic.field;

import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.dsl.enums.DominoFlag;
import com.pelmerio.domino.dsl.enums.DominoType;
import com.pelmerio.domino.jstore.converters.ValueConverter;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public class FieldMappingImpl implements FieldMapping {
	private DominoType type;
	private ValueConverter converter;
	private EnumSet<DominoFlag> flags;
	private String pelmerioField;
	private String userDataFormatName;
	private boolean nameRegex;
	private boolean forceConverters;
	private Locale locale;

	public FieldMappingImpl(DominoType type) {
		// A null type falls back to TEXT, so getType never returns null.
		this.type = (type == null) ? DominoType.TEXT : type;
		// Starts with an empty set, not null, so getFlags and the flags setters can rely on it.
		this.flags = EnumSet.noneOf(DominoFlag.class);
	}
	
	public FieldMappingImpl(DominoType type, Collection< DominoFlag > flags) {
		this.type = (type == null) ? DominoType.TEXT : type;
		// copyOf throws IllegalArgumentException for an empty non-EnumSet collection, and
		// NullPointerException for null. Each given flag's implied flags are added one level deep.
		this.flags = EnumSet.copyOf(flags);
		for(DominoFlag flag : flags) {
			this.flags.addAll(flag.getImplied());
		}
	}

	public FieldMappingImpl(DominoType type, DominoFlag... flags) {
		this.type = (type == null) ? DominoType.TEXT : type;
		// Called with no flags, this builds an empty list, and copyOf throws
		// IllegalArgumentException.
		this.flags = EnumSet.copyOf(Arrays.asList(flags));
		for(DominoFlag flag : flags) {
			this.flags.addAll(flag.getImplied());
		}
	}
	
	public FieldMappingImpl converter(ValueConverter converter) {
		this.converter = converter;
		return this;
	}
	
	public FieldMappingImpl flags(Collection<DominoFlag> flags) {
		// Unlike the constructor, null resets the set to empty instead of throwing. This is how an
		// ArrayFieldMappingImpl with unset flags still yields a valid element mapping.
		if(flags!=null) {
			this.flags = EnumSet.copyOf(flags);
			for(DominoFlag flag : flags) {
				this.flags.addAll(flag.getImplied());
			}
		} else {
			this.flags = EnumSet.noneOf(DominoFlag.class); 
		}
		return this;
	}
	public FieldMappingImpl flags(DominoFlag... flags) {
		// flags is null only when a caller passes a null array explicitly. Calling with no
		// arguments gives an empty array, and copyOf then throws.
		if(flags!=null) {
			this.flags = EnumSet.copyOf(Arrays.asList(flags));
			for(DominoFlag flag : flags) {
				this.flags.addAll(flag.getImplied());
			}
		} else {
			this.flags = EnumSet.noneOf(DominoFlag.class); 
		}
		return this;
	}
	
	public FieldMappingImpl pelmerioField(String pelmerioField) {
		this.pelmerioField = pelmerioField;
		return this;
	}

	public FieldMappingImpl userDataFormatName(String userDataFormatName) {
		this.userDataFormatName = userDataFormatName;
		return this;
	}
	
	public FieldMappingImpl nameRegex(boolean nameRegex) {
		this.nameRegex = nameRegex;
		return this;
	}
	
	@Override
	public boolean isNameRegex() {
		return nameRegex;
	}
	
	@Override
	public DominoType getType() {
		return type;
	}

	@Override
	public ValueConverter getConverter() {
		return this.converter;
	}

	@Override
	public Set<DominoFlag> getFlags() {
		// Returns a clone, so changes a caller makes never reach this mapping.
		return this.flags.clone();
	}
	
	@Override
	public String getPelmerioField() {
		return this.pelmerioField;
	}
	
	@Override
	public String getUserDataFormatName() {
		return this.userDataFormatName;
	}

	/**
	 * Sets whether the value converters are forced for this field.
	 */
	public FieldMappingImpl forceConverters(boolean forceConverters) {
		this.forceConverters = forceConverters;
		return this;
	}
	
	@Override
	public boolean isForceConverters() {
		return this.forceConverters;
	}
	
	/**
	 * Sets the locale used by the converter of this field.
	 */
	public FieldMappingImpl locale(Locale locale) {
		this.locale = locale;
		return this;
	}
	
	@Override
	public Locale getLocale() {
		// Null unless locale was called.
		return this.locale;
	}
	
	@Override
	public String toString() {
		// Leaves out nameRegex, forceConverters and locale, so two mappings can print the same and
		// still differ.
		return StringUtil.format("[{0}: type={1}, converter={2}, flags={3}, pelmerioField={4}, userDataFormatName={5}]", 
				getClass().getSimpleName(),
				type,
				converter,
				flags,
				pelmerioField,
				userDataFormatName
		);
	}
}
