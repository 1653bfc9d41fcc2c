/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.impl.DefaultTaskExecutorService (not in this
 * repository): gives synchronous executors and asynchronous ones on a shared pool of daemon threads
 * that grows as needed; subclasses may give their own asynchronous executor.
 */
package com.pelmerio.commons.tasks.impl;

import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskExecutor;
import com.pelmerio.commons.tasks.TaskExecutorService;
import com.pelmerio.commons.util.Callback;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DefaultTaskExecutorService implements TaskExecutorService {

	private static ExecutorService pool;

	@Override
	public <T> TaskExecutor<T> createExecutor(boolean async) {
		return async ? this.<T>createAsyncTaskExecutor() : new TaskExecutorImpl<T>();
	}

	protected <T> TaskExecutor<T> createAsyncTaskExecutor() {
		final ExecutorService executor = pool();
		return new TaskExecutorImpl<T>() {
			@Override
			public void exec(final Task<T> task, final Map<String,Object> parameters, final Callback<T> cb) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						execTaskSync(task, cb, parameters);
					}
				});
			}
		};
	}

	private static synchronized ExecutorService pool() {
		if(pool==null) {
			pool = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "Pelmerio task"); //$NON-NLS-1$
					t.setDaemon(true);
					return t;
				}
			});
		}
		return pool;
	}
}
