/* Stand-in for the vendor's com.pelmerio.jsonstore.sql.impl.full.SqlContext (not in this repository): the connection
 * of a JSON store server to its storage, here a JSON store file (see JsonDb). */
package com.pelmerio.jsonstore.sql.impl.full;

public class SqlContext {
	final StoreFile storeFile;

	SqlContext(StoreFile storeFile) {
		this.storeFile = storeFile;
	}

	/** The storage kind and place, for logs. */
	public String getDbDriver() {
		return "jsonfile:" + storeFile.file;
	}
}
