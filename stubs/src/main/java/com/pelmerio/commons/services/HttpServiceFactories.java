/* Stand-in for the vendor's com.pelmerio.commons.services.HttpServiceFactories (not in this repository): the
 * ordered service table of a dispatcher servlet; the first factory that gives a service for a request wins. */
package com.pelmerio.commons.services;

import com.pelmerio.commons.json.JsonException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HttpServiceFactories {
	private final List<HttpServiceFactory> factories = new ArrayList<HttpServiceFactory>();

	public HttpServiceFactories() {
	}

	public HttpServiceFactories(HttpServiceFactory[] factories) {
		this.factories.addAll(Arrays.asList(factories));
	}

	public HttpServiceFactories add(HttpServiceFactory factory) {
		factories.add(factory);
		return this;
	}

	public List<HttpServiceFactory> getFactories() {
		return factories;
	}

	public HttpService findService(HttpServiceContext context) throws JsonException {
		for(HttpServiceFactory f : factories) {
			HttpService s = f.getService(context);
			if(s != null) {
				return s;
			}
		}
		return null;
	}
}
