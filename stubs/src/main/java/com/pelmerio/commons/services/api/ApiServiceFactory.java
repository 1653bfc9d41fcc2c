/* Stand-in for the vendor's com.pelmerio.commons.services.api.ApiServiceFactory (not in this repository): the
 * discovery service. GET on its path answers {"services":[{"path":..,"type":..},..]} for each factory of the list
 * it was given (read at request time, so factories added later show too). */
package com.pelmerio.commons.services.api;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.services.JsonGetServiceFactory;

import java.util.List;

public class ApiServiceFactory extends JsonGetServiceFactory {
	private final List<HttpServiceFactory> factories;

	public ApiServiceFactory(List<HttpServiceFactory> factories, String pathInfo) {
		super(pathInfo);
		this.factories = factories;
	}

	@Override
	protected Object getJson() {
		JsonArray services = new JsonArray();
		for(HttpServiceFactory f : factories) {
			services.add(JsonObject.of("path", f.getPathInfo(), "type", f.getClass().getName()));
		}
		return JsonObject.of("services", services);
	}
}
