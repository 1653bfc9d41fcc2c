/* Stand-in for the vendor's com.pelmerio.jsonstore.services.replication.ReplicationUpdateService (not in this
 * repository): the push side of the protocol. POST update/<db>?sourceid=S with {"endDate": <millis>, "entries":
 * [record, ...]} applies the records to the database (pull of the replicator that createReplicator makes), records
 * endDate as the replication date of S, and answers {"status": "ok", "report": {"created": n, "updated": n,
 * "deleted": n, "skipped": n, "errors": n}}. */
package com.pelmerio.jsonstore.services.replication;

import java.io.IOException;
import java.io.InputStream;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.Replicator;

public abstract class ReplicationUpdateService extends HttpService {
	protected abstract Replicator createReplicator(String sourceId, InputStream is) throws JsonException;

	@Override
	public void service(HttpServiceContext context) throws JsonException, IOException {
		if(!context.isPost()) {
			throw new HttpServiceError(null, 405, "Updates are posted");
		}
		ReplicationOptions options = new ReplicationOptions();
		createReplicator(SynchronizationServiceFactory.requiredParameter(context, "sourceid"), context.getRequestInputStream()).pull(options);
		context.emitJson(JsonObject.of("status", "ok", "report", options.getProfile().getReport()));
	}
}
