/* Stand-in for the vendor's com.pelmerio.jsonstore.http.HttpStoreClient (not in this repository): the client side of
 * the HTTP replication protocol (see SynchronizationServiceFactory for the URLs and JSON), for one instance:
 *  - a replication source that reads a database's changes list (GET changes/<db>), records (see Records);
 *  - a replication target that gets its replication dates from the server (GET date/<db>), keeps the records it
 *    is given and sends them all when the replication date is set (POST update/<db>), which the server applies
 *    and then records that date;
 *  - resetDatabase (POST reset/<db>).
 * Both sides name the server by the client's base URL (source id, replication id, and replica of the changes read). */
package com.pelmerio.jsonstore.http;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.RecordSource;
import com.pelmerio.jsonstore.replication.impl.RecordTarget;
import com.pelmerio.jsonstore.replication.impl.Records;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor;
import com.pelmerio.jsonstore.replication.impl.ReplicationTarget;

public class HttpStoreClient {
	private final HttpClient client;
	private final String instanceId;

	public HttpStoreClient(HttpClient client, String instanceId) {
		this.client = client;
		this.instanceId = instanceId;
	}

	/** Calls word/database with the instance and the name-value pairs params (which may name another instance). */
	private JsonObject call(String word, String database, Object body, String... params) throws JsonException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("instance", instanceId);
		for(int i = 0; i + 1 < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		Object answer = client.execute(word + "/" + database, p, body);
		return answer instanceof JsonObject ? (JsonObject)answer : new JsonObject();
	}

	/** Empties the server's database for the instance (the constructor's if this one is null). */
	public void resetDatabase(String database, String instanceId) throws JsonException {
		call("reset", database, new JsonObject(), "instance", instanceId != null ? instanceId : this.instanceId);
	}

	public ReplicationSource createReplicationSource(final String database) {
		return new RecordSource() {
			@Override
			public String getSourceId() {
				return client.getBaseUrl();
			}

			@Override
			public ReplicationSourceChangeCursor createChangeCursor(ReplicationOptions options, long startDate, long endDate, String repId) throws JsonException {
				JsonObject changes = call("changes", database, null, "since", Long.toString(startDate), "until", Long.toString(endDate), "repid", repId);
				List<JsonObject> records = Records.objects(changes.getArray("entries"));
				for(JsonObject r : records) {
					r.remove("replicaId");
				}
				return createCursor(options, records, Records.num(changes, "endDate"), instanceId, client.getBaseUrl());
			}

			@Override
			public String toString() {
				return "HTTP source " + client.getBaseUrl() + "/" + database;
			}
		};
	}

	public ReplicationTarget createReplicationTarget(final String database) {
		return new RecordTarget() {
			private final JsonArray pending = new JsonArray();

			@Override
			public String getReplicationId() {
				return client.getBaseUrl();
			}

			@Override
			public long getReplicationDate(String sourceId, String profile) throws JsonException {
				return Records.num(call("date", database, null, "sourceid", sourceId, "profile", profile), "date");
			}

			@Override
			public void setReplicationDate(String sourceId, String profile, long date) throws JsonException {
				call("update", database, JsonObject.of("endDate", date, "entries", pending), "sourceid", sourceId, "profile", profile);
				pending.clear();
			}

			@Override
			protected JsonObject load(String instId, String unid) {
				return null;
			}

			@Override
			protected void put(String instId, JsonObject record) {
				record.put("instId", instId);
				record.put("replicaId", record.remove("from"));
				pending.add(record);
			}

			@Override
			public String toString() {
				return "HTTP target " + client.getBaseUrl() + "/" + database;
			}
		};
	}
}
