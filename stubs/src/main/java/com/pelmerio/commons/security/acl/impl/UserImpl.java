/*
 * Stand-in for the vendor's com.pelmerio.commons.security.acl.impl.UserImpl (not in this repository):
 * a User held in memory.
 */
package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.security.acl.User;

import java.util.HashMap;
import java.util.Map;

public class UserImpl implements User {

	private final String dn;
	private final String cn;
	private final String[] groups;
	private final String[] roles;
	private final Map<String,Object> attributes = new HashMap<String,Object>();

	public UserImpl(String dn, String cn, String[] groups, String[] roles) {
		this.dn = dn;
		this.cn = cn;
		this.groups = groups!=null ? groups : new String[0];
		this.roles = roles!=null ? roles : new String[0];
	}

	@Override
	public String getDn() {
		return dn;
	}

	@Override
	public String getCn() {
		return cn;
	}

	@Override
	public String[] getGroups() {
		return groups;
	}

	@Override
	public String[] getRoles() {
		return roles;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public boolean isAnonymous() {
		return dn==null || dn.isEmpty() || dn.equalsIgnoreCase("anonymous"); //$NON-NLS-1$
	}

	public void putAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public String toString() {
		return "User["+dn+"]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
