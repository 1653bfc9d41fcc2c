/* Stand-in for the vendor's com.pelmerio.commons.microservices.JsonMicroServiceFactory (not in this repository):
 * the platform extension (Platform.findExtensions) that gives micro services by name. */
package com.pelmerio.commons.microservices;

public interface JsonMicroServiceFactory {
	/** The service of that name, or null if this factory has none. */
	JsonMicroService getService(String name);
}
