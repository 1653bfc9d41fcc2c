/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.http.service.ReplicatorHttpPostFactory (not in this
 * repository): the server side of an HTTP update: a replication source made of the records posted by the client
 * (body {"endDate": millis, "entries": [record, ...]}, see Records), named by the client's source id. It has no
 * target. */
package com.pelmerio.jsonstore.replication.http.service;

import java.io.IOException;
import java.io.InputStream;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.BaseReplicator;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.RecordSource;
import com.pelmerio.jsonstore.replication.impl.Records;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor;
import com.pelmerio.jsonstore.replication.impl.ReplicationTarget;

public class ReplicatorHttpPostFactory extends BaseReplicator.ReplicatorFactory {
	private final String sourceId;
	private final InputStream content;

	public ReplicatorHttpPostFactory(String sourceId, InputStream content) {
		this.sourceId = sourceId;
		this.content = content;
	}

	@Override
	public ReplicationSource createReplicationSource() {
		return new RecordSource() {
			@Override
			public String getSourceId() {
				return sourceId;
			}

			@Override
			public ReplicationSourceChangeCursor createChangeCursor(ReplicationOptions options, long startDate, long endDate, String repId) throws JsonException {
				JsonObject body;
				try {
					body = JsonObject.fromJson(StreamUtil.readString(content));
				} catch(IOException e) {
					throw new JsonDBException(e, "Cannot read the posted changes");
				}
				return createCursor(options, Records.objects(body.getArray("entries")),
						body.containsKey("endDate") ? Records.num(body, "endDate") : System.currentTimeMillis(), null, sourceId);
			}

			@Override
			public String toString() {
				return "HTTP update from " + sourceId;
			}
		};
	}

	@Override
	public ReplicationTarget createReplicationTarget() throws JsonException {
		throw new JsonDBException(null, "The changes posted by {0} can't be a replication target", sourceId);
	}
}
