/* Stand-in for Domino's lotus.domino.DateTime and DateRange (not in this repository): a time of the
 * model, or a range when it has an upper time. */
package lotus.domino.local;

import com.pelmerio.domino.napi.c.NTime;

import java.util.Date;

import lotus.domino.DateRange;
import lotus.domino.DateTime;

public class DateTimeImpl extends BaseImpl implements DateTime, DateRange {
	private NTime time;
	private final NTime upper;

	DateTimeImpl(NTime time, NTime upper) {
		this.time = time;
		this.upper = upper;
	}

	Object value() {
		return upper==null ? time : new NTime.Range(time, upper);
	}

	@Override
	public Date toJavaDate() {
		return new Date(time.millis);
	}

	@Override
	public void setAnyDate() {
		time = time.timeOnly();
	}

	@Override
	public void setAnyTime() {
		time = time.dateOnly();
	}

	@Override
	public String toString() {
		return value().toString();
	}
}
