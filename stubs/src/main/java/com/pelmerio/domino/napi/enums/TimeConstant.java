/* Stand-in for the vendor's native binding (not in this repository): special TIMEDATE values. */
package com.pelmerio.domino.napi.enums;

public enum TimeConstant {
	MINIMUM
}
