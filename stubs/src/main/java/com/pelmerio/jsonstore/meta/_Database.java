/* Stand-in for the vendor's com.pelmerio.jsonstore.meta._Database (not in this repository): the definition of a
 * JSON store database (name, label, version, flags, stores) that deploying writes into the store. */
package com.pelmerio.jsonstore.meta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.pelmerio.commons.json.JsonObject;

public class _Database {
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_\\-.]{0,63}");

	private final String label;
	private final int version;
	private boolean replicationEnabled;
	private int documentSecurity;
	private boolean instanceEnabled;
	private final Map<String, _Store> stores = new LinkedHashMap<String, _Store>();

	public _Database(String name, String label, int version) {
		this.label = label;
		this.version = version;
	}

	/** A letter or '_', then up to 63 letters, digits, '_', '-' or '.'. */
	public static boolean isValidDatabaseName(String name) {
		return name != null && NAME.matcher(name).matches();
	}

	public void setReplicationEnabled(boolean replicationEnabled) {
		this.replicationEnabled = replicationEnabled;
	}

	public void setDocumentSecurity(int documentSecurity) {
		this.documentSecurity = documentSecurity;
	}

	public void setInstanceEnabled(boolean instanceEnabled) {
		this.instanceEnabled = instanceEnabled;
	}

	public Map<String, _Store> getStoresMap() {
		return stores;
	}

	public _Store addStore(String id) {
		_Store store = new _Store(id);
		stores.put(id, store);
		return store;
	}

	/** The definition as it is kept in the store file. */
	public JsonObject toJson() {
		JsonObject s = new JsonObject();
		for(Map.Entry<String, _Store> e : stores.entrySet()) {
			s.put(e.getKey(), e.getValue().toJson());
		}
		return JsonObject.of("label", label, "version", version, "replicationEnabled", replicationEnabled,
				"documentSecurity", documentSecurity, "instanceEnabled", instanceEnabled, "stores", s);
	}
}
