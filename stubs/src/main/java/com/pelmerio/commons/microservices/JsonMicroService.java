/* Stand-in for the vendor's com.pelmerio.commons.microservices.JsonMicroService (not in this repository): a named
 * service that takes a JSON value and answers one, run through a JsonMicroServiceSession. */
package com.pelmerio.commons.microservices;

import com.pelmerio.commons.json.JsonException;

public interface JsonMicroService {
	Object execute(JsonMicroServiceSession session, Object request) throws JsonException;
}
