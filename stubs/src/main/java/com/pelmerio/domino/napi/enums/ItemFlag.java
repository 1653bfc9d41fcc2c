/* Stand-in for the vendor's native binding (not in this repository): item flags of the Domino C API. */
package com.pelmerio.domino.napi.enums;

public enum ItemFlag {
	SUMMARY, NAMES, READERS, READWRITERS
}
