/* Part of the stand-in JSON store (the vendor's jsonstore library is not in this repository): a store of a database;
 * its documents are the records of the database instance that name this store. */
package com.pelmerio.jsonstore.sql.impl.full;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.replication.impl.Records;

public class StoreImpl implements Store {
	final DatabaseImpl database;
	final String id;

	StoreImpl(DatabaseImpl database, String id) {
		this.database = database;
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public DatabaseImpl getDatabase() {
		return database;
	}

	/** The record if it is a live document of this store; callers synchronize on the store file. */
	private JsonObject live(String unid) throws JsonException {
		JsonObject r = (JsonObject)database.documents().get(unid);
		return r != null && id.equals(r.getString("storeId")) && !Boolean.TRUE.equals(r.get("deleted")) ? r : null;
	}

	@Override
	public List<String> getDocumentUnids() throws JsonException {
		List<String> result = new ArrayList<String>();
		synchronized(database.storeFile()) {
			for(String unid : database.documents().keySet()) {
				if(live(unid) != null) {
					result.add(unid);
				}
			}
		}
		return result;
	}

	@Override
	public DocumentImpl loadDocument(String unid) throws JsonException {
		synchronized(database.storeFile()) {
			JsonObject r = live(unid);
			return r != null ? new DocumentImpl(this, Records.copy(r)) : null;
		}
	}

	@Override
	public DocumentImpl newDocument(String unid) {
		String u = unid != null ? unid : UUID.randomUUID().toString().replace("-", "").toUpperCase();
		return new DocumentImpl(this, JsonObject.of("unid", u, "storeId", id, "json", new JsonObject()));
	}

	@Override
	public boolean deleteDocument(String unid) throws JsonException {
		StoreFile sf = database.storeFile();
		synchronized(sf) {
			JsonObject r = live(unid);
			if(r == null) {
				return false;
			}
			r.remove("json");
			r.remove("attachments");
			r.remove("from");
			DocumentImpl.touch(r, this);
			r.put("deleted", true);
			sf.save();
			return true;
		}
	}
}
