/*
 * Stand-in for the vendor's com.pelmerio.commons.security.acl.User (not in this repository): an
 * authenticated user: distinguished and common name, groups, roles and named attributes.
 */
package com.pelmerio.commons.security.acl;

public interface User {

	String getDn();

	String getCn();

	String[] getGroups();

	String[] getRoles();

	Object getAttribute(String name);

	/** Whether this is the anonymous user (no name, or "anonymous"). */
	boolean isAnonymous();
}
