/*
 * Stand-in for the vendor's com.pelmerio.commons.persistence.PersistenceService (not in this
 * repository): stores JSON objects under a key; the platform's Domino services implement it.
 */
package com.pelmerio.commons.persistence;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;

public interface PersistenceService {

	/** Returns the object stored under the key, or null when none is. */
	public JsonObject load(String unid) throws JsonException;

	public void save(String unid, JsonObject value) throws JsonException;

	public void delete(String unid) throws JsonException;
}
