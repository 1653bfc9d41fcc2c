/* Part of the stand-in JSON store (the vendor's jsonstore library is not in this repository): a database instance as a
 * replication target: writes records into the session's instance (the entries' own instance ids are not used),
 * keeps the replication dates of its sources, and writes the store file when the transaction ends. */
package com.pelmerio.jsonstore.sql.impl.full;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.replication.impl.RecordTarget;
import com.pelmerio.jsonstore.replication.impl.Records;

public class LocalReplicationTarget extends RecordTarget {
	private final DatabaseImpl database;

	public LocalReplicationTarget(DatabaseImpl database) {
		this.database = database;
	}

	private JsonObject dates() throws JsonException {
		return StoreFile.child(database.storeFile().instance(database.name, database.session.instanceId), "replicationDates");
	}

	@Override
	public String getReplicationId() {
		return database.getId();
	}

	@Override
	public long getReplicationDate(String sourceId, String profile) throws JsonException {
		synchronized(database.storeFile()) {
			return Records.num(dates(), sourceId + "|" + profile);
		}
	}

	@Override
	public void setReplicationDate(String sourceId, String profile, long date) throws JsonException {
		StoreFile sf = database.storeFile();
		synchronized(sf) {
			dates().put(sourceId + "|" + profile, date);
			sf.save();
		}
	}

	@Override
	protected JsonObject load(String instId, String unid) throws JsonException {
		synchronized(database.storeFile()) {
			return Records.copy((JsonObject)database.documents().get(unid));
		}
	}

	@Override
	protected void put(String instId, JsonObject record) throws JsonException {
		StoreFile sf = database.storeFile();
		synchronized(sf) {
			JsonObject docs = database.documents();
			if(Boolean.TRUE.equals(record.get("deleted")) && docs.get(record.getString("unid")) == null) {
				return;
			}
			record.put("sdate", sf.stamp());
			docs.put(record.getString("unid"), record);
		}
	}

	@Override
	public void endTransaction() throws JsonException {
		database.storeFile().save();
	}

	@Override
	public void eraseDocument(String instId, String storeId, String unid) throws JsonException {
		StoreFile sf = database.storeFile();
		synchronized(sf) {
			database.documents().remove(unid);
			sf.save();
		}
	}

	@Override
	public void eraseAllDocuments(String[] stores, long before) throws JsonException {
		List<String> ids = Arrays.asList(stores);
		StoreFile sf = database.storeFile();
		synchronized(sf) {
			for(Iterator<Object> it = database.documents().values().iterator(); it.hasNext();) {
				JsonObject r = (JsonObject)it.next();
				if((ids.contains("*******") || ids.contains(r.getString("storeId"))) && Records.num(r, "mdate") < before) {
					it.remove();
				}
			}
			sf.save();
		}
	}

	@Override
	public ReplicationEvents findEventHandler(String storeId) throws JsonException {
		ExtensionRegistry reg = database.session.server.getExtensionRegistry();
		return reg != null ? reg.getSynchronizationEvents(database.name, storeId) : null;
	}

	@Override
	public String toString() {
		return "LocalReplicationTarget[" + database + "]";
	}
}
