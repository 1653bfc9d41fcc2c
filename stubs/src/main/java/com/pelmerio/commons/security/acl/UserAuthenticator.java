/*
 * Stand-in for the vendor's com.pelmerio.commons.security.acl.UserAuthenticator (not in this
 * repository): checks a user's password.
 */
package com.pelmerio.commons.security.acl;

public interface UserAuthenticator {

	/** The user's distinguished name when the password is right, else null. */
	String authenticate(String userName, String password) throws UserException;
}
