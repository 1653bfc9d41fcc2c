/* Stand-in for the vendor's native binding (not in this repository): form field flags. */
package com.pelmerio.domino.napi.enums;

public enum FieldFlag {
	COMPUTED, SECTION, STOREDV
}
