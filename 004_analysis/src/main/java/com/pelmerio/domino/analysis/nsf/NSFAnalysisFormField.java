/*
 * Converts a form field design element into an analysis field description, or into null when the
 * field is a section field or has a display type the switch doesn't map. fromFormField reads the
 * flags and display type, derives the value type, UI type, input type and extra flags, and
 * extracts four formulas as text through toFormulaString. It then hands all of it to the private
 * constructor. Labels are derived from the field name, and fields never report themselves as
 * required.
 */
package com.pelmerio.domino.analysis.nsf;

import com.pelmerio.design.analysis.impl.AbstractField;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.enums.FieldFlag;
import com.pelmerio.domino.napi.wrap.NSFFormula;
import com.pelmerio.domino.napi.wrap.design.NSFFormField;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

class NSFAnalysisFormField extends AbstractField {
	
	/**
	 * Returns null rather than throwing for fields it can't describe, so callers must skip null
	 * results. The MULTIPLE flag comes from the allow-multiple setting or, separately, from a
	 * checkbox display, so a checkbox is multi-valued even when allow-multiple is off.
	 */
	public static NSFAnalysisFormField fromFormField(NSFFormField nsfField) throws DominoException {
		Set<Flag> flags = EnumSet.noneOf(Flag.class);
		if(nsfField.isAllowMultiple()) {
			flags.add(Flag.MULTIPLE);
		}
		Type type = null;
		UIType uiType = UIType.NORMAL;
		Set<FieldFlag> fieldFlags = nsfField.getFlags();
		NSFFormField.DisplayType displayType = nsfField.getDisplayType();
		// A null display type leaves type null, so the field is dropped by the null check below.
		if(displayType != null) {
			switch(displayType) {
			case TEXT:
				type = Type.TEXT;
				break;
			case DATETIME:
				type = Type.DATETIME;
				break;
			case NUMBER:
				type = Type.NUMBER;
				break;
			case DIALOG_LIST:
				type = Type.TEXT;
				uiType = UIType.DIALOGLIST;
				break;
			case CHECKBOX:
				type = Type.TEXT;
				uiType = UIType.CHECKBOX;
				flags.add(Flag.MULTIPLE);
				break;
			case RADIO_BUTTON:
				type = Type.TEXT;
				uiType = UIType.RADIO;
				break;
			case LISTBOX:
				type = Type.TEXT;
				uiType = UIType.LISTBOX;
				break;
			case COMBOBOX:
				type = Type.TEXT;
				uiType = UIType.DROPDOWN;
				break;
			case RICH_TEXT:
				type = Type.RICHTEXT;
				break;
			case AUTHORS:
				type = Type.TEXT;
				flags.add(Flag.AUTHORS);
				break;
			case NAMES:
				type = Type.TEXT;
				flags.add(Flag.NAMES);
				break;
			case READERS:
				type = Type.TEXT;
				flags.add(Flag.READERS);
				break;
			case PASSWORD:
				type = Type.TEXT;
				uiType = UIType.PASSWORD;
				break;
			case TIME_ZONE:
				type = Type.TEXT;
				uiType = UIType.TIMEZONE;
				break;
			case RICH_TEXT_LITE:
				type = Type.RICHTEXT;
				break;
			case COLOR:
				type = Type.TEXT;
				uiType = UIType.COLOR_PICKER;
				break;
			case TEXTAREA:
				type = Type.TEXT;
				uiType = UIType.TEXTAREA;
				break;
			// Display types not listed here also leave type null and end in the null return.
			default:
				break;
			}
		}
		if(type==null) {
			// Unknown type
			return null;
		}
		
		boolean sectionField = fieldFlags.contains(FieldFlag.SECTION);
		if(sectionField) {
			// Don't index section fields
			return null;
		}
		
		InputType inputType;
		// COMPUTED with STOREDV gives COMPUTED, and COMPUTED without STOREDV gives
		// COMPUTED_FOR_DISPLAY. Without COMPUTED the field is NORMAL whatever STOREDV says.
		if(fieldFlags.contains(FieldFlag.COMPUTED)) {
			if(!fieldFlags.contains(FieldFlag.STOREDV)) {
				inputType = InputType.COMPUTED_FOR_DISPLAY;
			} else {
				inputType = InputType.COMPUTED;
			}
		} else {
			inputType = InputType.NORMAL;
		}
		
		// A formula the field doesn't have becomes null here, not an empty string.
		String defaultValueFormula = toFormulaString(nsfField.getDefaultValueFormula());
		String translationFormula = toFormulaString(nsfField.getInputTranslationFormula());
		String validationFormula = toFormulaString(nsfField.getInputValidationFormula());
		String choicesFormula = toFormulaString(nsfField.getValuesFormula());
		
		return new NSFAnalysisFormField(
			nsfField.getName(),
			type,
			uiType,
			inputType,
			flags,
			Arrays.asList(nsfField.getValues()),
			nsfField.getHintText(),
			nsfField.isAllowUserKeywords(),
			null, // unusable default value
			defaultValueFormula,
			translationFormula,
			validationFormula,
			choicesFormula
		);
	}
	
	/**
	 * Frees the native formula in the finally block even when reading its text throws, and turns
	 * CRLF line breaks into LF.
	 */
	private static final String toFormulaString(NSFFormula formula) throws DominoException {
		if(formula==null) return null;
		try {
			return formula.getFormulaText(false).replace("\r\n", "\n");
		} finally {
			formula.free();
		}
	}

	private NSFAnalysisFormField(String name, Type type, UIType uiType, InputType inputType, Collection<Flag> flags, List<String> valueOptions,
			String placeholder, boolean allowUserKeywords, Object defaultValue, String nativeDefaultValueScript,
			String nativeTranslationScript, String nativeValidationScript, String nativeValueChoicesScript) {
		super(name, type, uiType, inputType, flags, valueOptions, placeholder, allowUserKeywords, defaultValue, nativeDefaultValueScript,
				nativeTranslationScript, nativeValidationScript, nativeValueChoicesScript);
	}

	/**
	 * Example: a field named FirstName2 gets the label First Name 2.
	 */
	public String getLabel() {
		return splitCamelCase(getName());
	}

	public boolean isRequired() {
		return false;
	}

	// Inserts spaces at camel-case humps and at letter/non-letter boundaries
	private static String splitCamelCase(String s) {
	   // The three lookarounds split before the last capital of a capital run that starts a word
	   // (HTMLBody to HTML Body), before a capital that follows a non-capital (firstName to first
	   // Name), and between a letter and a following non-letter (Name2 to Name 2). Each zero-width
	   // match becomes one space.
	   return s.replaceAll(
	      String.format("%s|%s|%s",
	         "(?<=[A-Z])(?=[A-Z][a-z])",
	         "(?<=[^A-Z])(?=[A-Z])",
	         "(?<=[A-Za-z])(?=[^A-Za-z])"
	      ),
	      " "
	   );
	}
}
