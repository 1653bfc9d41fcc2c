/* Stand-in for the vendor's com.pelmerio.commons.json.JsonObject (not in this repository): a JSON object as an
 * ordered map, with typed getters; parsing and writing go through JsonJavaFactory (groovy.json). */
package com.pelmerio.commons.json;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObject extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public JsonObject() {
	}

	public JsonObject(Map<String, ?> values) {
		super(values);
	}

	/** Builds an object from alternating keys and values. */
	public static JsonObject of(Object... keyValues) {
		JsonObject o = new JsonObject();
		for(int i = 0; i + 1 < keyValues.length; i += 2) {
			o.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
		}
		return o;
	}

	public static JsonObject fromJson(String json) throws JsonException {
		Object o = JsonJavaFactory.instance.fromJson(json);
		if(!(o instanceof JsonObject)) {
			throw new JsonException(null, "JSON text is not an object: {0}", json);
		}
		return (JsonObject)o;
	}

	public String getString(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	public String getAsString(String key) {
		return getString(key);
	}

	/** The value (ISO 8601 string, epoch millis or date) as a date; null if absent. */
	public Date getJavaDate(String key) throws ParseException {
		Object v = get(key);
		Calendar c = JsonUtil.asCalendar(v);
		if(c == null && v != null) {
			throw new ParseException("Invalid date: " + v, 0);
		}
		return c == null ? null : c.getTime();
	}

	public void putString(String key, String value) {
		put(key, value);
	}

	public int getInt(String key) {
		return JsonUtil.asInt(get(key));
	}

	public JsonArray getArray(String key) {
		return JsonArray.as(get(key), false);
	}

	/** As getArray, but a single value is returned as a one-element array. */
	public JsonArray getAsArray(String key) {
		return JsonArray.as(get(key), true);
	}

	public String toJson() throws JsonException {
		return JsonJavaFactory.instance.toJson(this, true);
	}

	public String toJson(boolean compact) throws JsonException, IOException {
		return JsonJavaFactory.instance.toJson(this, compact);
	}
}
