/* Stand-in for the vendor's com.pelmerio.commons.services.impl.AbstractServiceFilter (not in this repository):
 * a service filter that does nothing until a subclass overrides a step. */
package com.pelmerio.commons.services.impl;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceFilter;

public abstract class AbstractServiceFilter implements HttpServiceFilter {
	@Override
	public void preService(HttpServiceContext context, HttpService service) {
	}

	@Override
	public void postService(HttpServiceContext context, HttpService service) {
	}
}
