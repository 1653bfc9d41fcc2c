/*
 * Stand-in for the vendor's JSON Schema generator (not in this repository): one JSON Schema (draft-07) per form of an
 * analysis, system forms left out. Properties are named like the documents' JSON properties (lower-cased item
 * names); TEXT is a string, NUMBER a number, DATETIME a date-time string, RICHTEXT an HTML string, BOOLEAN a
 * boolean; a multi-value field is an array of those. Keyword choices without user keywords become an enum.
 */
package com.pelmerio.design.analysis.generator;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.design.analysis.Analysis;
import com.pelmerio.design.analysis.AnalysisProcessor;
import com.pelmerio.design.analysis.Form;
import com.pelmerio.design.analysis.FormField;

import java.util.Locale;

public class JsonSchemaGenerator implements AnalysisProcessor<JsonArray> {

	@Override
	public JsonArray process(Analysis analysis) throws Exception {
		JsonArray result = new JsonArray();
		for(Form form : analysis.getForms()) {
			if(form.isSystemForm()) {
				continue;
			}
			JsonObject properties = new JsonObject();
			JsonArray required = new JsonArray();
			for(FormField field : form.getFields()) {
				String name = field.getName().toLowerCase(Locale.ENGLISH);
				properties.put(name, toSchema(field));
				if(field.isRequired()) {
					required.add(name);
				}
			}
			JsonObject schema = new JsonObject();
			schema.put("$schema", "http://json-schema.org/draft-07/schema#");
			schema.put("title", form.getName());
			if(!form.getAliases().isEmpty()) {
				schema.put("aliases", new JsonArray(form.getAliases()));
			}
			schema.put("type", "object");
			schema.put("properties", properties);
			if(!required.isEmpty()) {
				schema.put("required", required);
			}
			result.add(schema);
		}
		return result;
	}

	private static JsonObject toSchema(FormField field) {
		JsonObject value = new JsonObject();
		switch(field.getType()) {
		case NUMBER:
			value.put("type", "number");
			break;
		case BOOLEAN:
			value.put("type", "boolean");
			break;
		case DATETIME:
			value.put("type", "string");
			value.put("format", "date-time");
			break;
		case RICHTEXT:
			value.put("type", "string");
			value.put("contentMediaType", "text/html");
			break;
		default:
			value.put("type", "string");
			break;
		}
		if(!field.getValueOptions().isEmpty() && !field.isAllowUserKeywords()) {
			JsonArray choices = new JsonArray();
			for(String option : field.getValueOptions()) {
				choices.add(PelmerioUIGenerator.optionValue(option));
			}
			value.put("enum", choices);
		}

		JsonObject schema;
		if(field.getFlags().contains(FormField.Flag.MULTIPLE)) {
			schema = new JsonObject();
			schema.put("type", "array");
			schema.put("items", value);
		} else {
			schema = value;
		}
		schema.put("title", field.getLabel());
		if(field.getPlaceholder() != null && !field.getPlaceholder().isEmpty()) {
			schema.put("description", field.getPlaceholder());
		}
		if(field.getInputType() != FormField.InputType.NORMAL) {
			schema.put("readOnly", true);
		}
		if(field.getDefaultValue() != null) {
			schema.put("default", field.getDefaultValue());
		}
		return schema;
	}
}
