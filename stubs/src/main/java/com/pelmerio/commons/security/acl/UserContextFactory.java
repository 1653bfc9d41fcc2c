/*
 * Stand-in for the vendor's com.pelmerio.commons.security.acl.UserContextFactory (not in this
 * repository): makes the user of a request for one application instance.
 */
package com.pelmerio.commons.security.acl;

public interface UserContextFactory {

	User getUserContext(User user, String instanceId) throws UserException;
}
