/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.scheduler.schedulers.IntervalScheduler (not in
 * this repository): runs the task at once, then each interval after the previous start, only on the
 * enabled week days and, when both are set, between the start and end times of day (a start after
 * the end is a window across midnight). A run that is due outside those moves to the next allowed
 * time. Without an interval the task runs once.
 */
package com.pelmerio.commons.tasks.scheduler.schedulers;

import com.pelmerio.commons.util.DateTimePeriod;

import java.util.Arrays;
import java.util.Calendar;

public class IntervalScheduler extends Scheduler {

	private long intervalMs;
	private long startTimeMs = -1;
	private long endTimeMs = -1;
	private final boolean[] weekDays = new boolean[7];

	public IntervalScheduler() {
		Arrays.fill(weekDays, true);
	}

	public long getIntervalMs() {
		return intervalMs;
	}

	public void setIntervalMs(long intervalMs) {
		this.intervalMs = intervalMs;
	}

	/** Sets the interval from a period text such as "5s" or "2h30m". */
	public void setInterval(String period) {
		this.intervalMs = DateTimePeriod.parsePeriod(period);
	}

	/** Start of the daily window, in ms after midnight, -1 for none. */
	public long getStartTimeMs() {
		return startTimeMs;
	}

	public void setStartTimeMs(long startTimeMs) {
		this.startTimeMs = startTimeMs;
	}

	/** End of the daily window, in ms after midnight, -1 for none. */
	public long getEndTimeMs() {
		return endTimeMs;
	}

	public void setEndTimeMs(long endTimeMs) {
		this.endTimeMs = endTimeMs;
	}

	/** Enables a week day: 1 is Sunday ... 7 is Saturday (Calendar.DAY_OF_WEEK). */
	public void enableWeekDay(int day, boolean enabled) {
		weekDays[day-1] = enabled;
	}

	@Override
	public long getNextExecutionTime(long now, long lastStart) {
		if(lastStart>=0 && intervalMs<=0) {
			return -1;
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(lastStart<0 ? now : Math.max(now, lastStart+intervalMs));
		// At most a week of days to look through
		for(int i=0; i<=7; i++) {
			long timeOfDay = c.getTimeInMillis()-midnight(c);
			if(weekDays[c.get(Calendar.DAY_OF_WEEK)-1]) {
				if(inWindow(timeOfDay)) {
					return c.getTimeInMillis();
				}
				if(timeOfDay<startTimeMs) {
					return midnight(c)+startTimeMs;
				}
			}
			c.setTimeInMillis(midnight(c));
			c.add(Calendar.DATE, 1);
			c.setTimeInMillis(c.getTimeInMillis()+Math.max(startTimeMs, 0));
		}
		return -1;
	}

	private boolean inWindow(long timeOfDay) {
		if(startTimeMs<0 || endTimeMs<0) {
			return true;
		}
		if(startTimeMs<=endTimeMs) {
			return timeOfDay>=startTimeMs && timeOfDay<=endTimeMs;
		}
		return timeOfDay>=startTimeMs || timeOfDay<=endTimeMs;
	}

	private static long midnight(Calendar c) {
		Calendar m = (Calendar)c.clone();
		m.set(Calendar.HOUR_OF_DAY, 0);
		m.set(Calendar.MINUTE, 0);
		m.set(Calendar.SECOND, 0);
		m.set(Calendar.MILLISECOND, 0);
		return m.getTimeInMillis();
	}
}
