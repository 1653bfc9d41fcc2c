/*
 * Stand-in for the vendor's com.pelmerio.commons.security.acl.UserService (not in this repository):
 * the platform's user directory service: authentication, user lookups and type-ahead.
 */
package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.security.acl.impl.UserImpl;

import java.util.List;
import java.util.Map;

public interface UserService {

	/** The attributes a type-ahead answers when the caller names none. */
	String[] DEFAULT_SEARCH_ATTRIBUTES = {"cn", "dn", "email"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	UserAuthenticator getAuthenticator() throws UserException;

	/** The user with that distinguished name, or null. */
	UserImpl findUser(String dn) throws UserException;

	/** The user with that login id (any name form the directory knows), or null. */
	UserImpl findUserByLoginId(String id) throws UserException;

	/** The users with those distinguished names, null where one is unknown. */
	UserImpl[] findUsers(String[] dn) throws UserException;

	/**
	 * Users whose names start with the text: one map of the requested attributes per user,
	 * skipping the first skip matches and answering at most limit (all when limit<=0).
	 */
	List<Map<String,Object>> typeAhead(String text, String[] attributes, int skip, int limit, Map<String,Object> options) throws UserException;
}
