/*
 * Stand-in for the vendor's com.pelmerio.sql.drivers.DBDriverFactory (not in this repository): the
 * names of the database drivers the JSON store knows, one DB_* constant each. The stand-in JSON store
 * keeps its data in JSON files, which is its only driver.
 */
package com.pelmerio.sql.drivers;

public class DBDriverFactory {

	public static final String DB_JSONFILE = "jsonfile"; //$NON-NLS-1$
}
