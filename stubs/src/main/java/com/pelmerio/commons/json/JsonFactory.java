/* Stand-in for the vendor's com.pelmerio.commons.json.JsonFactory (not in this repository): writes values as
 * JSON text. */
package com.pelmerio.commons.json;

public interface JsonFactory {
	String toJson(Object value, boolean compact) throws JsonException;
}
