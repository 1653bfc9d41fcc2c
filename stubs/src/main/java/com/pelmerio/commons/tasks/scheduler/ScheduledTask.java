/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.scheduler.ScheduledTask (not in this
 * repository): a task registered with the TaskScheduler.
 */
package com.pelmerio.commons.tasks.scheduler;

import java.util.Date;

public interface ScheduledTask {

	/** When the task runs next, or null when it won't run again. */
	Date getNextExecutionDate();
}
