/* Stand-in for the vendor's com.pelmerio.commons.json.JsonArray (not in this repository): a JSON array as a list,
 * with typed getters; parsing and writing go through JsonJavaFactory (groovy.json). */
package com.pelmerio.commons.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class JsonArray extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	public JsonArray() {
	}

	public JsonArray(int capacity) {
		super(capacity);
	}

	public JsonArray(Collection<?> values) {
		super(values == null ? new ArrayList<Object>() : values);
	}

	public static JsonArray fromJson(String json) throws JsonException {
		Object o = JsonJavaFactory.instance.fromJson(json);
		if(!(o instanceof JsonArray)) {
			throw new JsonException(null, "JSON text is not an array: {0}", json);
		}
		return (JsonArray)o;
	}

	/** The value as a JsonArray: null stays null; a non-list value gives null, or a one-element array if wrap. */
	static JsonArray as(Object v, boolean wrap) {
		if(v == null || v instanceof JsonArray) {
			return (JsonArray)v;
		}
		if(v instanceof List) {
			return new JsonArray((List<?>)v);
		}
		if(!wrap) {
			return null;
		}
		JsonArray a = new JsonArray(1);
		a.add(v);
		return a;
	}

	@SuppressWarnings("unchecked")
	public JsonObject getObject(int index) {
		Object v = get(index);
		return v == null || v instanceof JsonObject ? (JsonObject)v : new JsonObject((Map<String, ?>)v);
	}

	public JsonObject getAsObject(int index) {
		return getObject(index);
	}

	public String toJson() throws JsonException {
		return JsonJavaFactory.instance.toJson(this, true);
	}
}
