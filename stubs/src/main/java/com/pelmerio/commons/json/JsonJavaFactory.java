/* Stand-in for the vendor's com.pelmerio.commons.json.JsonJavaFactory (not in this repository): the JSON factory
 * over plain Java values (JsonObject maps, JsonArray lists, String, Number, Boolean, null). Parsing and
 * serialization are handed to Groovy's groovy.json (JsonSlurper, JsonGenerator). Dates and calendars are written
 * as ISO 8601 strings (JsonUtil.dateToString); decimals are read as Double. */
package com.pelmerio.commons.json;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

public class JsonJavaFactory implements JsonFactory {
	public static final JsonJavaFactory instance = new JsonJavaFactory();

	private static final groovy.json.JsonGenerator GENERATOR = new groovy.json.JsonGenerator.Options().disableUnicodeEscaping().build();

	public Object fromJson(String json) throws JsonException {
		try {
			return toJava(new JsonSlurper().parseText(json));
		} catch(RuntimeException e) {
			throw new JsonException(e, "Invalid JSON: {0}", e.getMessage());
		}
	}

	@Override
	public String toJson(Object value, boolean compact) throws JsonException {
		String s = GENERATOR.toJson(normalize(value));
		return compact ? s : JsonOutput.prettyPrint(s);
	}

	private static Object toJava(Object v) {
		if(v instanceof Map) {
			JsonObject o = new JsonObject();
			for(Map.Entry<?, ?> e : ((Map<?, ?>)v).entrySet()) {
				o.put(String.valueOf(e.getKey()), toJava(e.getValue()));
			}
			return o;
		}
		if(v instanceof List) {
			JsonArray a = new JsonArray(((List<?>)v).size());
			for(Object e : (List<?>)v) {
				a.add(toJava(e));
			}
			return a;
		}
		if(v instanceof BigDecimal) {
			return ((BigDecimal)v).doubleValue();
		}
		return v;
	}

	/** Gives a tree of maps, lists and JSON scalars that groovy.json writes as is. */
	private static Object normalize(Object v) throws JsonException {
		if(v == null || v instanceof String || v instanceof Boolean) {
			return v;
		}
		if(v instanceof Number) {
			if(!JsonUtil.isValidNumber((Number)v)) {
				throw new JsonException(null, "Number {0} can't be written as JSON", v);
			}
			return v;
		}
		if(v instanceof Map) {
			JsonObject o = new JsonObject();
			for(Map.Entry<?, ?> e : ((Map<?, ?>)v).entrySet()) {
				o.put(String.valueOf(e.getKey()), normalize(e.getValue()));
			}
			return o;
		}
		if(v instanceof Collection) {
			JsonArray a = new JsonArray(((Collection<?>)v).size());
			for(Object e : (Collection<?>)v) {
				a.add(normalize(e));
			}
			return a;
		}
		if(v.getClass().isArray()) {
			JsonArray a = new JsonArray();
			for(int i = 0; i < Array.getLength(v); i++) {
				a.add(normalize(Array.get(v, i)));
			}
			return a;
		}
		if(v instanceof Date) {
			return JsonUtil.dateToString((Date)v);
		}
		if(v instanceof Calendar) {
			return JsonUtil.dateToString((Calendar)v);
		}
		return v.toString();
	}
}
