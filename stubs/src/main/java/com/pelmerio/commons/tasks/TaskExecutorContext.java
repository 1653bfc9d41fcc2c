/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.TaskExecutorContext (not in this repository):
 * what a running task gets from its executor: the progress receiver of the run.
 */
package com.pelmerio.commons.tasks;

public class TaskExecutorContext {

	private final TaskProgress taskProgress;

	public TaskExecutorContext(TaskProgress taskProgress) {
		this.taskProgress = taskProgress;
	}

	public TaskProgress getTaskProgress() {
		return taskProgress;
	}
}
