/* Stand-in for the vendor's com.pelmerio.commons.services.api.ApiServiceFactory (not in this repository): the
 * discovery service. GET on its path answers {"services":[{"path":..,"type":..},..]} for each factory of the list
 * it was given (read at request time, so factories added later show too). */
package com.pelmerio.commons.services.api;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceFactory;

import java.io.IOException;
import java.util.List;

public class ApiServiceFactory extends HttpServiceFactory {
	private final List<HttpServiceFactory> factories;

	public ApiServiceFactory(List<HttpServiceFactory> factories, String pathInfo) {
		super(pathInfo);
		this.factories = factories;
	}

	@Override
	protected HttpService createService(HttpServiceContext context, String[] parts) {
		if(!context.isGet() || parts.length > 0) {
			return null;
		}
		return new HttpService() {
			@Override
			public void service(HttpServiceContext context) throws IOException {
				JsonArray services = new JsonArray();
				for(HttpServiceFactory f : factories) {
					services.add(JsonObject.of("path", f.getPathInfo(), "type", f.getClass().getName()));
				}
				context.emitJson(JsonObject.of("services", services));
			}
		};
	}
}
