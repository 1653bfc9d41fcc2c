/* Stand-in for the vendor's native binding (not in this repository): the C API's TIMEDATE, here 8
 * bytes holding Java milliseconds; the time constants are the lowest and highest values. */
package com.pelmerio.domino.napi.struct;

import java.util.Date;

public class TIMEDATE extends BaseStruct {
	public static final long MINIMUM = Long.MIN_VALUE;
	public static final long MAXIMUM = Long.MAX_VALUE;

	public TIMEDATE() {
		super(8);
	}

	TIMEDATE(byte[] data, int offset) {
		super(data, offset);
	}

	public void fromJavaMillis(long millis) {
		buf().putLong(0, millis);
	}

	public long toJavaMillis() {
		return buf().getLong(0);
	}

	public Date toJavaDate() {
		return new Date(toJavaMillis());
	}

	/** 0 (minimum) and 2 (wildcard) give the lowest time, 1 (maximum) the highest. */
	public void setToTimeConstant(short constant) {
		fromJavaMillis(constant==1 ? MAXIMUM : MINIMUM);
	}
}
