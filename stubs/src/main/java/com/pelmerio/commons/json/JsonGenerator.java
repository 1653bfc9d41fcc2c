/* Stand-in for the vendor's com.pelmerio.commons.json.JsonGenerator (not in this repository): writes a value as
 * JSON text through the given factory. */
package com.pelmerio.commons.json;

public class JsonGenerator {
	public static String toJson(JsonFactory factory, Object value, boolean compact) throws JsonException {
		return factory.toJson(value, compact);
	}
}
