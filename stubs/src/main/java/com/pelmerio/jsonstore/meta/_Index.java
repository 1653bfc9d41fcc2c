/* Stand-in for the vendor's com.pelmerio.jsonstore.meta._Index (not in this repository): an index of a store
 * definition, by its key fields. */
package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonArray;

public class _Index {
	private final JsonArray keys = new JsonArray();

	public void addKey(String field) {
		keys.add(field);
	}

	JsonArray getKeys() {
		return keys;
	}
}
