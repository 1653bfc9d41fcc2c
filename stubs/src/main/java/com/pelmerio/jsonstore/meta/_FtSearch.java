/* Stand-in for the vendor's com.pelmerio.jsonstore.meta._FtSearch (not in this repository): the full-text search
 * settings of a store definition. */
package com.pelmerio.jsonstore.meta;

import java.util.Arrays;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;

public class _FtSearch {
	private final JsonObject json = new JsonObject();

	public void setFields(String[] fields) {
		json.put("fields", new JsonArray(Arrays.asList(fields)));
	}

	JsonObject getJson() {
		return json;
	}
}
