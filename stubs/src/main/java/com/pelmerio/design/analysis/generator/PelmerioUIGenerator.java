/*
 * Stand-in for the vendor's UI description generator (not in this repository): the design of an analysis as one JSON
 * object for a client to build its screens from:
 * {"name","title","forms":[{"name","aliases","fields":[..],"actions":[..],"htmlTemplate"}],
 *  "views":[{"name","aliases","selection","query","form","formFormula","columns":[..],"actions":[..]}],
 *  "cursors":[{"name","query","extract","orderBy","categoryCount"}],
 *  "navigators":[{"name","aliases","entries":[{"title","type","target"}]}], "acl":{..as PelmerioDesignACLGenerator}}
 * System forms and views are left out; empty values are not written.
 */
package com.pelmerio.design.analysis.generator;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.design.analysis.Action;
import com.pelmerio.design.analysis.Analysis;
import com.pelmerio.design.analysis.AnalysisProcessor;
import com.pelmerio.design.analysis.Form;
import com.pelmerio.design.analysis.FormField;
import com.pelmerio.design.analysis.Navigator;
import com.pelmerio.design.analysis.NavigatorEntry;
import com.pelmerio.design.analysis.StoredCursor;
import com.pelmerio.design.analysis.View;
import com.pelmerio.design.analysis.ViewColumn;

import java.util.Collection;
import java.util.List;

public class PelmerioUIGenerator implements AnalysisProcessor<JsonObject> {

	@Override
	public JsonObject process(Analysis analysis) throws Exception {
		JsonObject result = new JsonObject();
		put(result, "name", analysis.getName());
		put(result, "title", analysis.getTitle());

		JsonArray forms = new JsonArray();
		for(Form form : analysis.getForms()) {
			if(!form.isSystemForm()) {
				forms.add(toJson(form));
			}
		}
		result.put("forms", forms);

		JsonArray views = new JsonArray();
		for(View view : analysis.getViews()) {
			if(!view.isSystemView()) {
				views.add(toJson(view));
			}
		}
		result.put("views", views);

		JsonArray cursors = new JsonArray();
		for(StoredCursor cursor : analysis.getStoredCursors()) {
			JsonObject json = new JsonObject();
			put(json, "name", cursor.getName());
			put(json, "query", parse(cursor.getQuery()));
			put(json, "extract", parse(cursor.getExtract()));
			put(json, "orderBy", cursor.getOrderBy());
			json.put("categoryCount", cursor.getCategoryCount());
			cursors.add(json);
		}
		result.put("cursors", cursors);

		JsonArray navigators = new JsonArray();
		for(Navigator navigator : analysis.getNavigators()) {
			JsonObject json = new JsonObject();
			put(json, "name", navigator.getName());
			put(json, "aliases", navigator.getAliases());
			JsonArray entries = new JsonArray();
			for(NavigatorEntry entry : navigator.getEntries()) {
				JsonObject e = new JsonObject();
				put(e, "title", entry.getTitle());
				put(e, "type", entry.getType());
				put(e, "target", entry.getTarget());
				entries.add(e);
			}
			json.put("entries", entries);
			navigators.add(json);
		}
		result.put("navigators", navigators);
		result.put("acl", new PelmerioDesignACLGenerator().process(analysis));
		return result;
	}

	private static JsonObject toJson(Form form) {
		JsonObject json = new JsonObject();
		put(json, "name", form.getName());
		put(json, "aliases", form.getAliases());
		JsonArray fields = new JsonArray();
		for(FormField field : form.getFields()) {
			JsonObject f = new JsonObject();
			put(f, "name", field.getName());
			put(f, "label", field.getLabel());
			put(f, "type", field.getType());
			put(f, "uiType", field.getUIType());
			put(f, "inputType", field.getInputType());
			put(f, "flags", field.getFlags());
			JsonArray options = new JsonArray();
			for(String option : field.getValueOptions()) {
				int bar = option.indexOf('|');
				JsonObject o = new JsonObject();
				o.put("label", bar < 0 ? option : option.substring(0, bar));
				o.put("value", optionValue(option));
				options.add(o);
			}
			put(f, "options", options);
			if(field.isAllowUserKeywords()) {
				f.put("allowUserKeywords", true);
			}
			put(f, "placeholder", field.getPlaceholder());
			if(field.isRequired()) {
				f.put("required", true);
			}
			put(f, "defaultValueFormula", field.getNativeDefaultValueScript());
			put(f, "translationFormula", field.getNativeTranslationScript());
			put(f, "validationFormula", field.getNativeValidationScript());
			put(f, "choicesFormula", field.getNativeValueChoicesScript());
			fields.add(f);
		}
		json.put("fields", fields);
		put(json, "actions", toJson(form.getActions()));
		put(json, "htmlTemplate", form.getHtmlTemplate());
		return json;
	}

	private static JsonObject toJson(View view) throws Exception {
		JsonObject json = new JsonObject();
		put(json, "name", view.getName());
		put(json, "aliases", view.getAliases());
		put(json, "selection", view.getNativeSelectionQuery());
		put(json, "query", parse(view.getSelectionQuery()));
		put(json, "form", view.getEntryDetailForm());
		put(json, "formFormula", view.getNativeFormFormula());
		JsonArray columns = new JsonArray();
		for(ViewColumn column : view.getColumns()) {
			JsonObject c = new JsonObject();
			put(c, "name", column.getName());
			put(c, "title", column.getTitle());
			put(c, "formula", column.getNativeValueExpression());
			put(c, "value", column.getValueExpression());
			put(c, "sortOrder", column.getSortOrder());
			if(column.getSortOrder() != null) {
				put(c, "sortExpression", column.getSortExpression());
			}
			if(column.isCategorized()) {
				c.put("categorized", true);
			}
			if(column.isHidden()) {
				c.put("hidden", true);
			}
			put(c, "flags", column.getFlags());
			columns.add(c);
		}
		json.put("columns", columns);
		put(json, "actions", toJson(view.getActions()));
		return json;
	}

	private static JsonArray toJson(List<Action> actions) {
		JsonArray result = new JsonArray();
		for(Action action : actions) {
			JsonObject a = new JsonObject();
			put(a, "title", action.getTitle());
			put(a, "script", action.getScript());
			result.add(a);
		}
		return result;
	}

	/** The stored value of a keyword choice "label|value" (or "label"). */
	static String optionValue(String option) {
		return option.substring(option.indexOf('|') + 1);
	}

	private static JsonObject parse(String json) throws Exception {
		return json == null || json.isEmpty() ? null : JsonObject.fromJson(json);
	}

	/** Puts a value unless it is null or empty; enums as their names, collections as arrays. */
	private static void put(JsonObject json, String key, Object value) {
		if(value instanceof Enum) {
			value = ((Enum<?>)value).name();
		} else if(value instanceof Collection) {
			JsonArray array = new JsonArray();
			for(Object o : (Collection<?>)value) {
				array.add(o instanceof Enum ? ((Enum<?>)o).name() : o);
			}
			value = array.isEmpty() ? null : array;
		} else if("".equals(value)) {
			value = null;
		}
		if(value != null) {
			json.put(key, value);
		}
	}
}
