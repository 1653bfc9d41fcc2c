/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.TaskExecutorService (not in this repository):
 * the platform service that makes task executors.
 */
package com.pelmerio.commons.tasks;

public interface TaskExecutorService {

	/** An executor that runs tasks on another thread (async) or in the calling thread. */
	<T> TaskExecutor<T> createExecutor(boolean async);
}
