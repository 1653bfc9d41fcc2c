/* Stand-in for the vendor's design analysis base classes (not in this repository): the stored description of a form field. */
package com.pelmerio.design.analysis.impl;

import com.pelmerio.design.analysis.FormField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractField implements FormField {
	private final String name;
	private final Type type;
	private final UIType uiType;
	private final InputType inputType;
	private final Set<Flag> flags;
	private final List<String> valueOptions;
	private final String placeholder;
	private final boolean allowUserKeywords;
	private final Object defaultValue;
	private final String nativeDefaultValueScript;
	private final String nativeTranslationScript;
	private final String nativeValidationScript;
	private final String nativeValueChoicesScript;

	protected AbstractField(String name, Type type, UIType uiType, InputType inputType, Collection<Flag> flags, List<String> valueOptions,
			String placeholder, boolean allowUserKeywords, Object defaultValue, String nativeDefaultValueScript,
			String nativeTranslationScript, String nativeValidationScript, String nativeValueChoicesScript) {
		this.name = name;
		this.type = type;
		this.uiType = uiType;
		this.inputType = inputType;
		this.flags = flags == null || flags.isEmpty() ? EnumSet.noneOf(Flag.class) : EnumSet.copyOf(flags);
		this.valueOptions = valueOptions == null ? Collections.<String>emptyList() : new ArrayList<String>(valueOptions);
		this.placeholder = placeholder;
		this.allowUserKeywords = allowUserKeywords;
		this.defaultValue = defaultValue;
		this.nativeDefaultValueScript = nativeDefaultValueScript;
		this.nativeTranslationScript = nativeTranslationScript;
		this.nativeValidationScript = nativeValidationScript;
		this.nativeValueChoicesScript = nativeValueChoicesScript;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public UIType getUIType() {
		return uiType;
	}

	@Override
	public InputType getInputType() {
		return inputType;
	}

	@Override
	public Set<Flag> getFlags() {
		return Collections.unmodifiableSet(flags);
	}

	@Override
	public List<String> getValueOptions() {
		return Collections.unmodifiableList(valueOptions);
	}

	@Override
	public String getPlaceholder() {
		return placeholder;
	}

	@Override
	public boolean isAllowUserKeywords() {
		return allowUserKeywords;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String getNativeDefaultValueScript() {
		return nativeDefaultValueScript;
	}

	@Override
	public String getNativeTranslationScript() {
		return nativeTranslationScript;
	}

	@Override
	public String getNativeValidationScript() {
		return nativeValidationScript;
	}

	@Override
	public String getNativeValueChoicesScript() {
		return nativeValueChoicesScript;
	}
}
