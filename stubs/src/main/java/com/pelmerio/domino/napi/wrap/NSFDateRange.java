/* Stand-in for the vendor's native binding (not in this repository): a Domino date range value. */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.c.NTime;

public class NSFDateRange implements NSFTimeType {
	final NTime.Range range;

	public NSFDateRange(NTime.Range range) {
		this.range = range;
	}

	public NSFDateTime getLower() {
		return new NSFDateTime(range.lower);
	}

	public NSFDateTime getUpper() {
		return new NSFDateTime(range.upper);
	}

	public boolean isAnyDate() {
		return range.lower.anyDate && range.upper.anyDate;
	}

	public boolean isAnyTime() {
		return range.lower.anyTime && range.upper.anyTime;
	}

	public boolean isNullDate() {
		return getLower().isNullValue() && getUpper().isNullValue();
	}

	@Override
	public String toString() {
		return range.toString();
	}
}
