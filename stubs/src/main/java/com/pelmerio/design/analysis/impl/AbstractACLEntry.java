/* Stand-in for the vendor's design analysis base classes (not in this repository): an ACL entry's type, name, rights and roles. */
package com.pelmerio.design.analysis.impl;

import com.pelmerio.design.analysis.ACLEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class AbstractACLEntry implements ACLEntry {
	private final int type;
	private final String id;
	private final int rights;
	private final List<String> roles;

	protected AbstractACLEntry(int type, String id, int rights, Collection<String> roles) {
		this.type = type;
		this.id = id;
		this.rights = rights;
		this.roles = roles == null ? Collections.<String>emptyList() : new ArrayList<String>(roles);
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public int getRights() {
		return rights;
	}

	@Override
	public Collection<String> getRoles() {
		return Collections.unmodifiableList(roles);
	}
}
