/*
 * Database factory that knows one database, TestDB: it builds a definition with a single
 * full-text-searchable store 'nsfdata', a 'form' query field and a 'byname' index keyed on 'name',
 * and reports version 0 for it.
 */
package com.pelmerio.domino.xsp.context;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.impl.DatabaseFactoryImpl;
import com.pelmerio.jsonstore.meta._Database;
import com.pelmerio.jsonstore.meta._FtSearch;
import com.pelmerio.jsonstore.meta._Index;
import com.pelmerio.jsonstore.meta._Store;

public class DominoDatabaseDef extends DatabaseFactoryImpl {
	@Override
	public _Database loadDatabase(String databaseName) throws JsonException {
		if(!StringUtil.equals(databaseName, "TestDB")) {
			// Unknown names yield null rather than an exception.
			return null;
		}
		
		_Database db = new _Database("TestDB", "Domino Test", 1);
		db.setReplicationEnabled(false);
		db.setDocumentSecurity(0);
		db.setInstanceEnabled(false);
			
		_Store store = db.addStore("nsfdata");
		store.setLabel("NSF Data");

		store.setFtSearchEnabled(true);
		_FtSearch ft = store.setFTSearch(new _FtSearch());
		ft.setFields(new String[]{"$"});

		store.addQueryField("form", 0, false);
			
		_Index index = store.addIndex("byname");
		index.addKey("name");

		return db;
	}
	
	@Override
	public String[] getDatabases() throws JsonException {
		return new String[] { "TestDB" };
	}
	
	@Override
	public int getDatabaseVersion(String databaseName) throws JsonException {
		if(!StringUtil.equals(databaseName, "TestDB")) {
			// -1 marks an unknown database.
			return -1;
		}
		return 0;
	}
}
