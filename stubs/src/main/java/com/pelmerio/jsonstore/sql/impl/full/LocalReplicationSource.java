/* Part of the stand-in JSON store (the vendor's jsonstore library is not in this repository): a database instance as a
 * replication source: its records written (locally or by a replication) after the start date, in write order,
 * leaving out the versions a replication brought from the replica that asks. */
package com.pelmerio.jsonstore.sql.impl.full;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.RecordSource;
import com.pelmerio.jsonstore.replication.impl.Records;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor;

public class LocalReplicationSource extends RecordSource {
	private final DatabaseImpl database;

	public LocalReplicationSource(DatabaseImpl database) {
		this.database = database;
	}

	@Override
	public String getSourceId() {
		return database.getId();
	}

	@Override
	public ReplicationSourceChangeCursor createChangeCursor(ReplicationOptions options, long startDate, long endDate, String repId) throws JsonException {
		List<JsonObject> changes = new ArrayList<JsonObject>();
		long until;
		StoreFile sf = database.storeFile();
		synchronized(sf) {
			until = endDate > 0 ? Math.min(endDate, sf.lastStamp()) : sf.lastStamp();
			for(Object o : database.documents().values()) {
				JsonObject r = (JsonObject)o;
				long sdate = Records.num(r, "sdate");
				if(sdate > startDate && sdate <= until && (repId == null || !repId.equals(r.getString("from")))) {
					changes.add(Records.copy(r));
				}
			}
		}
		Collections.sort(changes, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(Records.num(a, "sdate"), Records.num(b, "sdate"));
			}
		});
		return createCursor(options, changes, until, database.session.instanceId, getSourceId());
	}

	@Override
	public String toString() {
		return "LocalReplicationSource[" + database + "]";
	}
}
