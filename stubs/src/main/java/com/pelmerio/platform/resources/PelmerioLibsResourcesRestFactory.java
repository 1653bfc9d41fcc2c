/* Stand-in for the vendor's com.pelmerio.platform.resources.PelmerioLibsResourcesRestFactory (not in this
 * repository): serves the Pelmerio client libraries from the server context's resources, when that context says
 * it carries them (HttpServerContext.supportsPelmerioLibs). */
package com.pelmerio.platform.resources;

import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.resources.ResourcesRestFactory;

public class PelmerioLibsResourcesRestFactory extends ResourcesRestFactory {
	public PelmerioLibsResourcesRestFactory(HttpServerContext serverContext, String pathInfo, String location) {
		super(serverContext, pathInfo, location);
	}

	@Override
	protected HttpService createService(HttpServiceContext context, String[] parts) {
		return getServerContext().supportsPelmerioLibs() ? super.createService(context, parts) : null;
	}
}
