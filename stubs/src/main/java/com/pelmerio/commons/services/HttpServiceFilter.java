/* Stand-in for the vendor's com.pelmerio.commons.services.HttpServiceFilter (not in this repository): runs before
 * and after each service of the factory that creates it (HttpServiceFactory.createServiceFilter); postService
 * runs even when the service fails. */
package com.pelmerio.commons.services;

public interface HttpServiceFilter {
	void preService(HttpServiceContext context, HttpService service);

	void postService(HttpServiceContext context, HttpService service);
}
