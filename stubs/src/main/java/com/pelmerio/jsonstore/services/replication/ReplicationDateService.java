/* Stand-in for the vendor's com.pelmerio.jsonstore.services.replication.ReplicationDateService (not in this
 * repository): answers GET date/<db>?sourceid=S&profile=P with {"sourceId": S, "profile": P, "date": <end date of
 * the last replication from S into this database, millis, 0 if none>, "replicaId": <this database's replica id>}. */
package com.pelmerio.jsonstore.services.replication;

import java.io.IOException;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.jsonstore.replication.BaseReplicator;

public abstract class ReplicationDateService extends HttpService {
	protected abstract long getReplicationDate(String sourceId, String profile) throws JsonException;

	protected abstract String getReplicaId() throws JsonException;

	@Override
	public void service(HttpServiceContext context) throws JsonException, IOException {
		String sourceId = SynchronizationServiceFactory.requiredParameter(context, "sourceid");
		String profile = context.getQueryParameterString("profile");
		if(profile == null || profile.isEmpty()) {
			profile = BaseReplicator.PROFILE;
		}
		context.emitJson(JsonObject.of("sourceId", sourceId, "profile", profile, "date", getReplicationDate(sourceId, profile), "replicaId", getReplicaId()));
	}
}
