/* Stand-in for the vendor's design analysis model (not in this repository): one ACL entry. */
package com.pelmerio.design.analysis;

import java.util.Collection;

public interface ACLEntry {
	/** 0 anonymous, 1 default, 2 group, 4 person. */
	int getType();

	/** The user, group or server name. */
	String getId();

	/** Bits: 1 read, 2 create, 4 update, 8 delete, 16 manage. */
	int getRights();

	Collection<String> getRoles();
}
