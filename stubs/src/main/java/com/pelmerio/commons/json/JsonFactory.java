/* Stand-in for the vendor's com.pelmerio.commons.json.JsonFactory (not in this repository): turns JSON text
 * into values and back. */
package com.pelmerio.commons.json;

public interface JsonFactory {
	Object fromJson(String json) throws JsonException;

	String toJson(Object value, boolean compact) throws JsonException;
}
