/* Stand-in for the vendor's com.pelmerio.jsonstore.impl.DatabaseFactoryImpl (not in this repository): the base of
 * the database factories; by default it defines no database. */
package com.pelmerio.jsonstore.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.meta.DatabaseFactory;
import com.pelmerio.jsonstore.meta._Database;

public abstract class DatabaseFactoryImpl implements DatabaseFactory {
	@Override
	public String[] getDatabases() throws JsonException {
		return new String[0];
	}

	@Override
	public int getDatabaseVersion(String databaseName) throws JsonException {
		return -1;
	}

	@Override
	public _Database loadDatabase(String databaseName) throws JsonException {
		return null;
	}
}
