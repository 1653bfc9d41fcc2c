/* Stand-in for the vendor's com.pelmerio.jsonstore.sql.impl.full.JsonDb (not in this repository): the class of a
 * "pelmerio/jsondb" managed bean, a JSON store connection. Where the real one points at a SQL database, this one
 * points at a JSON store file: <Domino data directory>/jsonstore/<name>.json, name being the bean's "name" property
 * (set it to the bean's own name in pelmerio-beans.xml; default "jsondb"). */
package com.pelmerio.jsonstore.sql.impl.full;

import java.io.File;
import java.sql.SQLException;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.domino.napi.c.C;

public class JsonDb {
	private String name = "jsondb";

	public void setName(String name) {
		this.name = name;
	}

	public SqlContext createSqlContext() throws JsonException, SQLException {
		return new SqlContext(StoreFile.get(new File(new File(C.getDataDirectory(), "jsonstore"), name + ".json")));
	}

	@Override
	public String toString() {
		return "JsonDb[" + name + "]";
	}
}
