/* Stand-in for the vendor's com.pelmerio.commons.microservices.rest.JsonMicroServiceRestServiceFactory (not in this
 * repository): micro services over HTTP. POST <path info>/<name> with a JSON body runs the service of that name
 * from the first registered JsonMicroServiceFactory that has it, in a session from createSession, and answers
 * its result as JSON; GET on <path info>/<name> runs it with no body. An unknown name gives 404. */
package com.pelmerio.commons.microservices.rest;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.microservices.JsonMicroServiceFactory;
import com.pelmerio.commons.microservices.JsonMicroServiceSession;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactory;

import java.io.IOException;

public class JsonMicroServiceRestServiceFactory extends HttpServiceFactory {
	public JsonMicroServiceRestServiceFactory(String pathInfo) {
		super(pathInfo);
	}

	protected JsonMicroServiceSession createSession(JsonMicroServiceFactory factory) throws JsonException {
		return new JsonMicroServiceSession(factory);
	}

	@Override
	protected HttpService createService(HttpServiceContext context, String[] parts) {
		if(!(context.isGet() || context.isPost()) || parts.length != 1) {
			return null;
		}
		final String name = parts[0];
		return new HttpService() {
			@Override
			public void service(HttpServiceContext context) throws JsonException, IOException {
				for(JsonMicroServiceFactory f : Platform.findExtensions(JsonMicroServiceFactory.class)) {
					if(f.getService(name) != null) {
						Object request = context.isPost() ? context.getContentAsJson() : null;
						context.emitJson(createSession(f).execute(name, request));
						return;
					}
				}
				throw HttpServiceError.errorNotFound(null, "Unknown micro service {0}", name);
			}
		};
	}
}
