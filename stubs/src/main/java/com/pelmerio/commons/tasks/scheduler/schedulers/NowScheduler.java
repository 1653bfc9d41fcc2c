/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.scheduler.schedulers.NowScheduler (not in this
 * repository): runs the task once, at once.
 */
package com.pelmerio.commons.tasks.scheduler.schedulers;

public class NowScheduler extends Scheduler {

	@Override
	public long getNextExecutionTime(long now, long lastStart) {
		return lastStart<0 ? now : -1;
	}
}
