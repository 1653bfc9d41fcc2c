/* Stand-in for the vendor's native binding (not in this repository): Domino ACL access levels, lowest first. */
package com.pelmerio.domino.napi.enums;

public enum ACLLevel {
	NOACCESS, DEPOSITOR, READER, AUTHOR, EDITOR, DESIGNER, MANAGER;

	public boolean isAtLeast(ACLLevel level) {
		return compareTo(level)>=0;
	}

	public boolean isGreaterThan(ACLLevel level) {
		return compareTo(level)>0;
	}
}
