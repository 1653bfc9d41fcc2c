/* Stand-in for the vendor's native binding (not in this repository): a Domino date/time value over the
 * model's NTime (full, date only or time only). */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.NTime;
import com.pelmerio.domino.napi.enums.TimeConstant;
import com.pelmerio.domino.napi.struct.TIMEDATE;

import java.util.Calendar;
import java.util.Date;

public class NSFDateTime implements NSFTimeType {
	final NTime time;

	public NSFDateTime(NTime time) {
		this.time = time;
	}

	public NSFDateTime(Date date) {
		this(new NTime(date.getTime()));
	}

	public NSFDateTime(TIMEDATE timedate) {
		this(new NTime(timedate.toJavaMillis()));
	}

	public static NSFDateTime now() throws com.pelmerio.domino.napi.DominoException {
		return new NSFDateTime(new NTime(C.now()));
	}

	public static NSFDateTime fromTimeConstant(TimeConstant constant) {
		return new NSFDateTime(new NTime(TIMEDATE.MINIMUM));
	}

	public Date toDate() {
		return new Date(time.millis);
	}

	public Calendar toCalendar() {
		return time.toCalendar();
	}

	public NSFDateTime toTimeOnly() {
		return new NSFDateTime(time.timeOnly());
	}

	public boolean isAnyDate() {
		return time.anyDate;
	}

	public boolean isAnyTime() {
		return time.anyTime;
	}

	/** Domino's "null" time, the lowest one. */
	public boolean isNullValue() {
		return time.millis==TIMEDATE.MINIMUM;
	}

	public int getInnards1() {
		return (int)time.millis;
	}

	public int getInnards2() {
		return (int)(time.millis>>>32);
	}

	public int getYear() {
		return toCalendar().get(Calendar.YEAR);
	}

	public int getMonth() {
		return toCalendar().get(Calendar.MONTH)+1;
	}

	public int getDay() {
		return toCalendar().get(Calendar.DAY_OF_MONTH);
	}

	public int getHour() {
		return toCalendar().get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return toCalendar().get(Calendar.MINUTE);
	}

	public int getSecond() {
		return toCalendar().get(Calendar.SECOND);
	}

	public int getHundredth() {
		return toCalendar().get(Calendar.MILLISECOND)/10;
	}

	@Override
	public String toString() {
		return time.toString();
	}
}
