/* Stand-in for the vendor's com.pelmerio.jsonstore.services.replication.ReplicationInformationService (not in this
 * repository): answers GET info with {"title": <title>, "date": <server time, millis>}. */
package com.pelmerio.jsonstore.services.replication;

import java.io.IOException;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;

public abstract class ReplicationInformationService extends HttpService {
	protected abstract String getTitle();

	@Override
	public void service(HttpServiceContext context) throws IOException {
		context.emitJson(JsonObject.of("title", getTitle(), "date", System.currentTimeMillis()));
	}
}
