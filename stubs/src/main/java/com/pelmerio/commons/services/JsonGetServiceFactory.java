/* Part of the stand-in services library (the vendor's commons library is not in this repository): a factory that
 * answers GET on its own path, and no other request, with the JSON of getJson(), computed at request time. */
package com.pelmerio.commons.services;

import java.io.IOException;

public abstract class JsonGetServiceFactory extends HttpServiceFactory {
	protected JsonGetServiceFactory(String pathInfo) {
		super(pathInfo);
	}

	@Override
	protected HttpService createService(HttpServiceContext context, String[] parts) {
		if(!context.isGet() || parts.length > 0) {
			return null;
		}
		return new HttpService() {
			@Override
			public void service(HttpServiceContext context) throws IOException {
				context.emitJson(getJson());
			}
		};
	}

	protected abstract Object getJson();
}
