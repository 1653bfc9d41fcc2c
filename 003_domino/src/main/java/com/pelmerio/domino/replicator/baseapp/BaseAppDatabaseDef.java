/*
 * Describes a single named database to the JSON store factory. A name is matched without regard to
 * case. A match reports the configured version, or builds a database description whose stores come
 * from the Domino adapter. Any other name gets -1 from the version query and null from the load,
 * so callers can tell an unknown database from a known one.
 */
package com.pelmerio.domino.replicator.baseapp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.Lic;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.DominoDatabaseAdapter;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.jsonstore.impl.DatabaseFactoryImpl;
import com.pelmerio.jsonstore.meta._Database;
import com.pelmerio.jsonstore.meta._Store;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An implementation of a <code>DatabaseFactory</code> for the replicator base app.
 * 
 */
public class BaseAppDatabaseDef extends DatabaseFactoryImpl {
	public static final int BASE_DATABASE_VERSION = 0;
	
	private final String appLabel;
	private final String databaseName;
	private final DominoDatabaseAdapter databaseAdapter;
	private final int databaseVersion;
	
	public BaseAppDatabaseDef(String appLabel, String databaseName, DominoDatabaseAdapter databaseAdapter, int databaseVersion) {
		this.appLabel = appLabel;
		this.databaseName = databaseName;
		this.databaseAdapter = databaseAdapter;
		this.databaseVersion = databaseVersion;
	}
	
	@Override
	public int getDatabaseVersion(String databaseName) throws JsonException {
		// The case-insensitive match means a request for "APP" is served by a definition
		// configured as "app".
		if (!StringUtil.equalsIgnoreCase(databaseName, this.databaseName)) {
			return -1;
		}	
		return databaseVersion;
	}

	public _Database loadDatabase(String databaseName) throws JsonException {
		if (!StringUtil.equalsIgnoreCase(databaseName, this.databaseName)) {
			return null;
		}
		
		_Database db = new _Database(databaseName, appLabel, databaseVersion);
		db.setReplicationEnabled(true);
		db.setDocumentSecurity(4101);
		// Whether instances are enabled follows the edition check in Lic, not a constructor
		// argument.
		db.setInstanceEnabled( Lic.isEnterpriseEdition());
		
		Collection<_Store> stores = new ArrayList<_Store>();
		// With no adapter the database is still returned, but with an empty stores map.
		if(databaseAdapter != null) {
			try {
				stores.addAll(databaseAdapter.getStoreDefinitions());
			} catch (DominoException e) {
				// The Domino failure is wrapped so callers only deal with the factory's
				// JsonException.
				throw new JsonException(e);
			}
		}

		
		// Put those in the map
		for(_Store store: stores) {
			if(store!=null) {
				String id = store.getId();
				// A store with a null or empty id is filed under "_default". Because this is a map
				// put, a later store with the same id replaces the earlier one.
				if(StringUtil.isEmpty(id)) {
					id = "_default";
				}
				db.getStoresMap().put(id, store);
			}
		}
		return db;
	}

}
