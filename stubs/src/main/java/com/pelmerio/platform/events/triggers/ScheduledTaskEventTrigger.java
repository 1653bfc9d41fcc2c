/*
 * Stand-in for the vendor's com.pelmerio.platform.events.triggers.ScheduledTaskEventTrigger (not in
 * this repository): a trigger that is a task; installing it schedules it on the platform's
 * TaskScheduler every interval (default "60s"), uninstalling removes it.
 */
package com.pelmerio.platform.events.triggers;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.persistence.PersistenceService;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.scheduler.ScheduledTask;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;
import com.pelmerio.commons.tasks.scheduler.schedulers.IntervalScheduler;
import com.pelmerio.platform.events.EventTrigger;

public abstract class ScheduledTaskEventTrigger<T extends ScheduledTaskEventTrigger<?>> extends Task<Void> implements EventTrigger<T> {

	private String triggerId;
	private String interval = "60s";
	private PersistenceService persistenceService;
	private ScheduledTask scheduledTask;

	/** Names the trigger; the name keys the state it persists. */
	@SuppressWarnings("unchecked")
	public T triggerId(String triggerId) {
		this.triggerId = triggerId;
		return (T)this;
	}
	public String getTriggerId() {
		return triggerId;
	}

	/** The period between runs, e.g. "30s", "5m". */
	@SuppressWarnings("unchecked")
	public T interval(String interval) {
		this.interval = interval;
		return (T)this;
	}

	@Override
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	public PersistenceService getPersistenceService() {
		return persistenceService;
	}

	@Override
	public synchronized void install() {
		if(scheduledTask==null) {
			IntervalScheduler scheduler = new IntervalScheduler();
			scheduler.setInterval(interval);
			scheduledTask = Platform.getService(TaskScheduler.class).scheduleTask(this, scheduler);
		}
	}

	@Override
	public synchronized void uninstall() {
		if(scheduledTask!=null) {
			Platform.getService(TaskScheduler.class).removeScheduledTask(scheduledTask);
			scheduledTask = null;
		}
	}
}
