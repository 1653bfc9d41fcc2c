/* Stand-in for the vendor's com.pelmerio.commons.microservices.JsonMicroServiceSession (not in this repository):
 * runs the micro services of one factory. A session may be made privileged (setExecutePrivileged); no service in
 * this repository asks for it, so the flag is not kept. */
package com.pelmerio.commons.microservices;

import com.pelmerio.commons.json.JsonException;

public class JsonMicroServiceSession {
	private final JsonMicroServiceFactory factory;

	public JsonMicroServiceSession(JsonMicroServiceFactory factory) {
		this.factory = factory;
	}

	public void setExecutePrivileged(boolean executePrivileged) {
		// Nothing here reads the privilege (see the header)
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
