/* Stand-in for the vendor's native binding (not in this repository): view column flags (first set). */
package com.pelmerio.domino.napi.enums;

public enum VCF1 {
	Sort, SortDescending, SortCategorize, Hidden
}
