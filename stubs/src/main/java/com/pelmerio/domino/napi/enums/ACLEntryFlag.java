/* Stand-in for the vendor's native binding (not in this repository): ACL entry flags. */
package com.pelmerio.domino.napi.enums;

public enum ACLEntryFlag {
	GROUP, NODELETE, PERSON
}
