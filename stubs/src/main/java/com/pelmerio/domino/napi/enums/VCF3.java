/* Stand-in for the vendor's native binding (not in this repository): view column flags (third set). */
package com.pelmerio.domino.napi.enums;

public enum VCF3 {
	Color
}
