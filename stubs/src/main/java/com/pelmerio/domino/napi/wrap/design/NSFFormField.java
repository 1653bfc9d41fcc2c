/* Stand-in for the vendor's native binding (not in this repository): a field of a form:
 * {"name", "type" (DisplayType), "multiple", "flags" (FieldFlag), "default", "translation",
 * "validation", "valuesFormula", "values", "hint", "allowKeywords", "shared" (a reference to the shared
 * field of that name)}. */
package com.pelmerio.domino.napi.wrap.design;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.enums.FieldFlag;
import com.pelmerio.domino.napi.wrap.NSFFormula;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class NSFFormField {
	public enum DisplayType {
		TEXT, DATETIME, NUMBER, DIALOG_LIST, CHECKBOX, RADIO_BUTTON, LISTBOX, COMBOBOX, RICH_TEXT, AUTHORS, NAMES,
		READERS, PASSWORD, TIME_ZONE, RICH_TEXT_LITE, COLOR, TEXTAREA
	}

	private final NSFForm parent;
	private final Map<String,Object> field;

	NSFFormField(NSFForm parent, Map<String,Object> field) {
		this.parent = parent;
		this.field = field;
	}

	public NSFForm getParent() throws DominoException {
		return parent;
	}

	public String getName() throws DominoException {
		return String.valueOf(field.get("name"));
	}

	public DisplayType getDisplayType() throws DominoException {
		Object t = field.get("type");
		return t==null ? DisplayType.TEXT : DisplayType.valueOf(t.toString().toUpperCase(Locale.ENGLISH));
	}

	public Set<FieldFlag> getFlags() throws DominoException {
		Set<FieldFlag> r = EnumSet.noneOf(FieldFlag.class);
		if(field.get("flags") instanceof List) {
			for(Object f : (List<?>)field.get("flags")) {
				r.add(FieldFlag.valueOf(f.toString().toUpperCase(Locale.ENGLISH)));
			}
		}
		return r;
	}

	public boolean isAllowMultiple() throws DominoException {
		return Boolean.TRUE.equals(field.get("multiple"));
	}

	public boolean isAllowUserKeywords() throws DominoException {
		return Boolean.TRUE.equals(field.get("allowKeywords"));
	}

	public boolean isReferenceOnly() throws DominoException {
		return Boolean.TRUE.equals(field.get("shared"));
	}

	public String getHintText() throws DominoException {
		return field.get("hint")==null ? "" : field.get("hint").toString();
	}

	public String[] getValues() throws DominoException {
		List<?> v = field.get("values") instanceof List ? (List<?>)field.get("values") : java.util.Collections.emptyList();
		String[] r = new String[v.size()];
		for(int i = 0; i<r.length; i++) {
			r[i] = String.valueOf(v.get(i));
		}
		return r;
	}

	private NSFFormula formula(String key) {
		return field.get(key)==null ? null : new NSFFormula(parent, field.get(key).toString());
	}

	public NSFFormula getDefaultValueFormula() throws DominoException {
		return formula("default");
	}

	public NSFFormula getInputTranslationFormula() throws DominoException {
		return formula("translation");
	}

	public NSFFormula getInputValidationFormula() throws DominoException {
		return formula("validation");
	}

	public NSFFormula getValuesFormula() throws DominoException {
		return formula("valuesFormula");
	}
}
