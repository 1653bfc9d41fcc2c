/* Stand-in for the vendor's com.pelmerio.commons.services.HttpTracerService (not in this repository): the service
 * key under which a platform may register an HTTP tracer bean ("pelmerio/httptracer"). The parts only ask the
 * platform for it by this class, so it has no members. */
package com.pelmerio.commons.services;

public interface HttpTracerService {
}
