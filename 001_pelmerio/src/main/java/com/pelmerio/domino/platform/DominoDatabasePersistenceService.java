/*
 * Binds the persistence operations to one Database given at construction. Each keyed load, save
 * and delete runs against that database through the shared base-class logic.
 */
package com.pelmerio.domino.platform;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;

import lotus.domino.Database;

public class DominoDatabasePersistenceService extends BaseDominoPersistenceService<DominoDatabasePersistenceService> {

	private Database database;
	
	/**
	 * The database is kept as given; this class never opens or recycles it.
	 */
	public DominoDatabasePersistenceService(Database database) {
		this.database = database;
	}
	
	@Override
	public JsonObject load(String unid) throws JsonException {
		return load(database, unid);
	}
	
	@Override
	public void save(String unid, JsonObject value) throws JsonException {
		save(database, unid, value);
	}

	public void delete(String unid) throws JsonException {
		delete(database, unid);
	}
}
