/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.scheduler.schedulers.Scheduler (not in this
 * repository): decides when a scheduled task runs.
 */
package com.pelmerio.commons.tasks.scheduler.schedulers;

public abstract class Scheduler {

	/**
	 * The time (ms since the epoch) of the next run, or -1 for none. lastStart is the start time of
	 * the previous run, -1 before the first.
	 */
	public abstract long getNextExecutionTime(long now, long lastStart);
}
