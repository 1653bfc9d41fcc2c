/* Stand-in for the vendor's com.pelmerio.jsonstore.meta.DatabaseFactory (not in this repository): gives the
 * definitions of the databases an application deploys. */
package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonException;

public interface DatabaseFactory {
	String[] getDatabases() throws JsonException;

	/** The version of the database's definition, -1 if this factory does not define it. */
	int getDatabaseVersion(String databaseName) throws JsonException;

	/** The definition, null if this factory does not define the database. */
	_Database loadDatabase(String databaseName) throws JsonException;
}
