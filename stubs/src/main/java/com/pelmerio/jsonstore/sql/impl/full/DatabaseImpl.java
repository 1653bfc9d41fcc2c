/* Part of the stand-in JSON store (the vendor's jsonstore library is not in this repository): a database of a JSON
 * store file seen through a session, so for the session's instance. */
package com.pelmerio.jsonstore.sql.impl.full;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.jsonstore.Database;

public class DatabaseImpl implements Database {
	final SessionImpl session;
	final String name;

	DatabaseImpl(SessionImpl session, String name) {
		this.session = session;
		this.name = name;
	}

	StoreFile storeFile() {
		return session.server.storeFile();
	}

	/** This instance's documents by UNID; callers synchronize on the store file. */
	JsonObject documents() throws JsonException {
		return storeFile().documents(name, session.instanceId);
	}

	@Override
	public String getId() {
		return storeFile().database(name).getString("id");
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public SessionImpl getSession() {
		return session;
	}

	@Override
	public List<String> getStoreIds() throws JsonException {
		StoreFile sf = storeFile();
		synchronized(sf) {
			Set<String> ids = new LinkedHashSet<String>(StoreFile.child(sf.database(name), "stores").keySet());
			for(Object r : documents().values()) {
				ids.add(((JsonObject)r).getString("storeId"));
			}
			return new ArrayList<String>(ids);
		}
	}

	@Override
	public StoreImpl getStore(String id) {
		return new StoreImpl(this, id);
	}

	@Override
	public String toString() {
		return "Database[" + name + ", instance '" + session.instanceId + "', " + storeFile().file + "]";
	}
}
