/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.Task (not in this repository): a unit of work
 * that a TaskExecutor or the TaskScheduler runs.
 */
package com.pelmerio.commons.tasks;

public abstract class Task<T> {

	public abstract T execute(TaskExecutorContext context) throws TaskException;

	/** A task that runs the Runnable. */
	public static Task<Void> from(final Runnable runnable) {
		return new Task<Void>() {
			@Override
			public Void execute(TaskExecutorContext context) {
				runnable.run();
				return null;
			}
			@Override
			public String toString() {
				return String.valueOf(runnable);
			}
		};
	}
}
