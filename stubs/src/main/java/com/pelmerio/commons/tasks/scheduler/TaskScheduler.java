/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.scheduler.TaskScheduler (not in this
 * repository): runs tasks at the times their Scheduler gives, on java.util.concurrent. One timer
 * thread waits for the due times; each run goes to an asynchronous executor of the platform's
 * TaskExecutorService, and the next run is planned when it ends.
 */
package com.pelmerio.commons.tasks.scheduler;

import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.impl.TaskExecutorImpl;
import com.pelmerio.commons.tasks.scheduler.impl.ScheduledTaskImpl;
import com.pelmerio.commons.tasks.scheduler.schedulers.NowScheduler;
import com.pelmerio.commons.tasks.scheduler.schedulers.Scheduler;
import com.pelmerio.commons.util.Callback;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TaskScheduler {

	private static final ScheduledExecutorService timer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Pelmerio task scheduler"); //$NON-NLS-1$
			t.setDaemon(true);
			return t;
		}
	});

	public ScheduledTask scheduleTask(Task<?> task, Scheduler scheduler) {
		return scheduleTask(new ScheduledTaskImpl(this, task, null, scheduler, null));
	}

	/** Plans the first run of a ScheduledTaskImpl made for this scheduler. */
	public ScheduledTask scheduleTask(ScheduledTask task) {
		((ScheduledTaskImpl)task).planNext();
		return task;
	}

	/** Cancels the coming runs of the task; a run in progress goes on. */
	public void removeScheduledTask(ScheduledTask task) {
		((ScheduledTaskImpl)task).cancel();
	}

	/** Runs the task once, at once, on another thread. */
	public void executeTask(Task<?> task) {
		scheduleTask(task, new NowScheduler());
	}

	/** Runs the task in the calling thread and reports to the callback. */
	public <T> void executeTaskSync(Task<T> task, Map<String,Object> parameters, Callback<T> cb) {
		new TaskExecutorImpl<T>().exec(task, parameters, cb);
	}

	/** Calls the runnable after the delay on the timer thread. */
	public ScheduledFuture<?> schedule(Runnable runnable, long delayMs) {
		return timer.schedule(runnable, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
	}
}
