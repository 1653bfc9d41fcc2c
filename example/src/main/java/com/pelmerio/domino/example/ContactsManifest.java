/*
 * Defines the single JSON database "Contacts", which is both the label and the only entry in the
 * database list. The factory builds the database definition on demand. Any other name gives null,
 * and "Contacts" gives a new definition with a "_default" store.
 */
package com.pelmerio.domino.example;

import com.pelmerio.domino.application.PelmerioDominoManifest;
import com.pelmerio.jsonstore.impl.DatabaseFactoryImpl;
import com.pelmerio.jsonstore.meta.DatabaseFactory;
import com.pelmerio.jsonstore.meta._Database;

/**
 * The example application uses one JSON database, "Contacts", the one that the replication of
 * demo/contacts.nsf fills. Deploying it creates it empty, with its default store.
 */
public class ContactsManifest extends PelmerioDominoManifest {
	public static final String DATABASE = "Contacts"; //$NON-NLS-1$

	@Override
	public String getLabel() {
		return DATABASE;
	}

	@Override
	public String[] getDatabases() {
		return new String[] { DATABASE };
	}

	@Override
	public DatabaseFactory getDatabaseFactory() {
		// Each call returns a new factory, and each load builds a new definition.
		return new DatabaseFactoryImpl() {
			@Override
			public _Database loadDatabase(String databaseName) {
				if(!DATABASE.equals(databaseName)) {
					return null;
				}
				_Database db = new _Database(DATABASE, DATABASE, 1);
				db.addStore("_default"); //$NON-NLS-1$
				return db;
			}
		};
	}
}
