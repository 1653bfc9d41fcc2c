/* Stand-in for the vendor's com.pelmerio.commons.microservices.JsonMicroServiceSession (not in this repository):
 * runs the micro services of one factory; a privileged session tells its services that they may act beyond the
 * calling user's rights. */
package com.pelmerio.commons.microservices;

import com.pelmerio.commons.json.JsonException;

public class JsonMicroServiceSession {
	private final JsonMicroServiceFactory factory;
	private boolean executePrivileged;

	public JsonMicroServiceSession(JsonMicroServiceFactory factory) {
		this.factory = factory;
	}

	public boolean isExecutePrivileged() {
		return executePrivileged;
	}

	public void setExecutePrivileged(boolean executePrivileged) {
		this.executePrivileged = executePrivileged;
	}

	/** Runs the named service of the factory; JsonException when it has none. */
	public Object execute(String name, Object request) throws JsonException {
		JsonMicroService s = factory.getService(name);
		if(s == null) {
			throw new JsonException(null, "Unknown micro service {0}", name);
		}
		return s.execute(this, request);
	}
}
