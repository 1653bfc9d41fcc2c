/* Stand-in for the vendor's com.pelmerio.jsonstore.services.replication.ReplicationCheckService (not in this
 * repository): answers GET check/<db> with {"status": "ok"} once checkDatabase (which throws an HttpServiceError for
 * a database that can't be replicated) passes. */
package com.pelmerio.jsonstore.services.replication;

import java.io.IOException;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;

public abstract class ReplicationCheckService extends HttpService {
	protected abstract void checkDatabase(HttpServiceContext context);

	@Override
	public void service(HttpServiceContext context) throws IOException {
		checkDatabase(context);
		context.emitJson(JsonObject.of("status", "ok"));
	}
}
