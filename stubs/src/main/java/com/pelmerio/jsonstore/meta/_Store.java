/* Stand-in for the vendor's com.pelmerio.jsonstore.meta._Store (not in this repository): the definition of a store
 * of a database (label, tagging, full-text search, query fields, indexes). */
package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonObject;

public class _Store {
	private final String id;
	private final JsonObject def = new JsonObject();
	private final JsonObject queryFields = new JsonObject();
	private final JsonObject indexes = new JsonObject();

	public _Store(String id) {
		this.id = id;
		def.put("label", id);
	}

	public String getId() {
		return id;
	}

	public void setLabel(String label) {
		def.put("label", label);
	}

	public void setTaggingEnabled(boolean enabled) {
		def.put("taggingEnabled", enabled);
	}

	public void setFtSearchEnabled(boolean enabled) {
		def.put("ftSearchEnabled", enabled);
	}

	public _FtSearch setFTSearch(_FtSearch ftSearch) {
		def.put("ftSearch", ftSearch.getJson());
		return ftSearch;
	}

	public void addQueryField(String name, int type, boolean multiple) {
		queryFields.put(name, JsonObject.of("type", type, "multiple", multiple));
		def.put("queryFields", queryFields);
	}

	public _Index addIndex(String name) {
		_Index index = new _Index();
		indexes.put(name, index.getKeys());
		def.put("indexes", indexes);
		return index;
	}

	JsonObject toJson() {
		return def;
	}
}
