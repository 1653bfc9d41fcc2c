/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.scheduler.impl.ScheduledTaskImpl (not in this
 * repository): a task, its parameters, its Scheduler and an optional callback told of each run's
 * result, as planned by a TaskScheduler.
 */
package com.pelmerio.commons.tasks.scheduler.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskExecutorService;
import com.pelmerio.commons.tasks.scheduler.ScheduledTask;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;
import com.pelmerio.commons.tasks.scheduler.schedulers.Scheduler;
import com.pelmerio.commons.util.Callback;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ScheduledTaskImpl implements ScheduledTask {

	private final TaskScheduler taskScheduler;
	private final Task task;
	private final Map<String,Object> parameters;
	private final Scheduler scheduler;
	private final Callback callback;
	private long lastStart = -1;
	private long next = -1;
	private boolean canceled;
	private ScheduledFuture<?> future;

	public ScheduledTaskImpl(TaskScheduler taskScheduler, Task<?> task, Map<String,Object> parameters, Scheduler scheduler, Callback<?> callback) {
		this.taskScheduler = taskScheduler;
		this.task = task;
		this.parameters = parameters;
		this.scheduler = scheduler;
		this.callback = callback;
	}

	public TaskScheduler getTaskScheduler() {
		return taskScheduler;
	}

	@Override
	public synchronized Date getNextExecutionDate() {
		return next>=0 ? new Date(next) : null;
	}

	/** Plans the next run from the Scheduler, unless canceled. */
	public synchronized void planNext() {
		long now = System.currentTimeMillis();
		next = canceled ? -1 : scheduler.getNextExecutionTime(now, lastStart);
		if(next>=0) {
			future = taskScheduler.schedule(new Runnable() {
				@Override
				public void run() {
					start();
				}
			}, next-now);
		}
	}

	public synchronized void cancel() {
		canceled = true;
		next = -1;
		if(future!=null) {
			future.cancel(false);
		}
	}

	private void start() {
		synchronized(this) {
			if(canceled) {
				return;
			}
			lastStart = System.currentTimeMillis();
			next = -1;
		}
		Platform.getService(TaskExecutorService.class).createExecutor(true).exec(task, parameters, new Callback() {
			@Override
			public Object success(Object value) {
				try {
					return callback!=null ? callback.success(value) : null;
				} finally {
					planNext();
				}
			}
			@Override
			public void failure(Throwable t) {
				try {
					if(callback!=null) {
						callback.failure(t);
					} else {
						Platform.log(t, "Scheduled task {0} failed", task); //$NON-NLS-1$
					}
				} finally {
					planNext();
				}
			}
		});
	}
}
