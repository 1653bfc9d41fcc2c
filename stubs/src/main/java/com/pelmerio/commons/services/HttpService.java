/* Stand-in for the vendor's com.pelmerio.commons.services.HttpService (not in this repository): one request's work,
 * found by an HttpServiceFactory for the request path and run by the service dispatcher. */
package com.pelmerio.commons.services;

import com.pelmerio.commons.json.JsonException;

import java.io.IOException;

public abstract class HttpService {
	public abstract void service(HttpServiceContext context) throws JsonException, IOException;
}
