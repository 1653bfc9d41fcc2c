/* Stand-in for the vendor's com.pelmerio.commons.services.HttpServerContext (not in this repository): the
 * application side of the HTTP services, where static resources are found. */
package com.pelmerio.commons.services;

public interface HttpServerContext {
	/** The resource at the given path ('/' separated, no leading '/') as a URL, or null. */
	Object findResource(String name);

	/** Whether the Pelmerio client libraries are served from this context's resources. */
	boolean supportsPelmerioLibs();
}
