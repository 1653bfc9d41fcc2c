/*
 * Runs platform tasks asynchronously on pooled Java threads, with each task run preparing and then
 * tearing down the Lotus Notes thread context it needs. DominoAsyncThreadTaskExecutor hands each
 * task to a shared ThreadPoolExecutor. On the pool thread, execTaskSync initialises Notes,
 * switches the context class loader to this class's loader and runs the inherited synchronous
 * execution. Afterwards it restores the loader, clears spawned sessions and terminates the Notes
 * thread. Pool threads come from DominoThreadFactory, and the flags below choose between the plain
 * and debug thread classes.
 */
package com.pelmerio.domino.platform;

import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskExecutor;
import com.pelmerio.commons.tasks.impl.DefaultTaskExecutorService;
import com.pelmerio.commons.tasks.impl.TaskExecutorImpl;
import com.pelmerio.commons.util.Callback;
import com.pelmerio.commons.util.DateTimePeriod;
import com.pelmerio.commons.util.QuickSort;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.DominoPlatformLog;
import com.pelmerio.domino.util.DominoUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lotus.domino.NotesThread;

public class DominoTaskExecutorService extends DefaultTaskExecutorService {

	// Set to true if we want to use Notes threads
	public static final boolean NOTES_THREADS = false;
	
	// Set to true to keep pool threads long-lived instead of terminating them after each run
	public static final boolean LONGLIVED_THREADS = false;
	
	// For debugging Notes thread init/term/finalization
	public static final boolean DEBUG_THREADS = false;
	
	/**
	 * Executes each task on a pool thread rather than the caller's thread, so exec returns before
	 * the task finishes and results reach the caller only through the callback.
	 */
	public static class DominoAsyncThreadTaskExecutor<T> extends TaskExecutorImpl<T> {
		/**
		 * Created lazily on first use and shared by every instance built with the no-argument
		 * constructor; null again after shutdownExecutor until the next request.
		 */
		private static ExecutorService defaultJavaExecutor = null;
		
		public static synchronized ExecutorService getDefaultJavaExecutor() {
			if(defaultJavaExecutor==null) {
				defaultJavaExecutor = createExecutorService();
			}
			return defaultJavaExecutor;
		}
		/**
		 * shutdownNow interrupts running tasks and discards queued ones; clearing the field lets a
		 * later getDefaultJavaExecutor call build a fresh pool.
		 */
		public static synchronized void shutdownExecutor() {
			if(defaultJavaExecutor!=null) {
				defaultJavaExecutor.shutdownNow();
				defaultJavaExecutor = null;
			}
		}
		
		private ExecutorService	executor;
		
		public DominoAsyncThreadTaskExecutor() {
			this(getDefaultJavaExecutor());
		}
		public DominoAsyncThreadTaskExecutor(ExecutorService executor) {
			this.executor = executor;
		}
		
		/**
		 * With the pool's SynchronousQueue and unbounded maximum, each submission either reuses an
		 * idle thread or starts a new one, so failing to start a native thread surfaces here as an
		 * OutOfMemoryError.
		 */
		@Override
		public void exec(final Task<T> task, final Map<String,Object> parameters, final Callback<T> cb) {
			try {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						execTaskSync(task, cb, parameters);
					}
				});
			} catch(OutOfMemoryError ex) {
				// When no thread can be created, the failure is logged and the task is dropped; the
				// callback is told of the failure.
				DominoPlatformLog.PLATFORM_LOG.error("Unable to create a new thread due to memory constraints.");
				if(cb!=null) {
					cb.failure(ex);
				}
			}
		}
		
		/**
		 * Runs on the pool thread, so the Notes initialisation and termination bracket exactly one
		 * task; the loader swap sits inside that bracket.
		 */
		@Override
		protected boolean execTaskSync(final Task<T> task, final Callback<T> cb, final Map<String,Object> parameters) {
			// Need to load Notes thread on every run
			NotesThread.sinitThread();
			try {
//*****************************************************************************************************************
//TODO review this hack to switch context classloader to the plugin's class loader while the task runs
			final ThreadLocal<ClassLoader> currentLoader = new ThreadLocal<ClassLoader>();
			// The caller's loader is saved first so the finally block can put it back; the
			// ThreadLocal is set and read on this same thread within this call.
			AccessController.doPrivileged( new PrivilegedAction<Void>(){
				public Void run() {
					currentLoader.set( Thread.currentThread().getContextClassLoader() );
					ClassLoader pluginLoader = DominoAsyncThreadTaskExecutor.class.getClassLoader();
					Thread.currentThread().setContextClassLoader(pluginLoader);
					return null;
				}
			});
			// The inherited execTaskSync runs with the plugin's loader as context loader, so
			// lookups made by the task through the context loader resolve against this plugin's
			// classes.
			try {
				return AccessController.doPrivileged( new PrivilegedAction<Boolean>(){
					public Boolean run() {
						return DominoAsyncThreadTaskExecutor.super.execTaskSync(task, cb, parameters);
					}
				});
			} finally {
				// Restoring in finally keeps a pooled thread from carrying the plugin loader into
				// the next task, even when the task throws.
				AccessController.doPrivileged( new PrivilegedAction<Void>(){
					public Void run() {
						Thread.currentThread().setContextClassLoader(currentLoader.get());
						return null;
			}});
		}
//*****************************************************************************************************************
		
			} finally {
				// Clear any Notes context for new threads
				DominoUtil.clearThreadSpawnedSessions();
				// Matches the sinitThread call at the start of this method; it runs after the
				// loader is restored and the sessions are cleared.
				NotesThread.stermThread();
			}
		}
	}
	
	/**
	 * Pool thread whose run wraps the submitted work between initThread and termThread; the id is
	 * the factory's sequence number.
	 */
	private static class ServiceThread extends Thread {
		int id;
		public ServiceThread(Runnable runnable, int id) {
			this(runnable, id, "PelmerioTaskExecutorService ServiceThread " + id);
		}
		protected ServiceThread(Runnable runnable, int id, String name) {
			super(runnable, name);
			this.id = id;
		}

		@Override
		public void run() {
			initThread();
			try {
				super.run();
			} finally {
				termThread();
			}
		}
		
		public void initThread() {
			// By default, this only inits a Notes thread
			if(NOTES_THREADS) {
				NotesThread.sinitThread();
			}
		}
		/**
		 * Termination happens only when threads are not long-lived and Notes threads are enabled;
		 * with the current flags both hooks do nothing.
		 */
		public void termThread() {
			if(!LONGLIVED_THREADS) {
				// If we're not using longlived threads, term those threads
				if(NOTES_THREADS) {
					NotesThread.stermThread();
				}
			}
		}
	}
	/**
	 * Thread ids created and currently initialised, used only by the debug helpers below.
	 */
	private static Set<Integer> threads = null;
	private static Set<Integer> threadsInitialized = null;
	private static synchronized void debugAddThread(int id) {
		threads.add(id);
		System.out.println("NotesThread created # " + id + " [" + listThreads(threads) + "]");
	}
	private static synchronized void debugRemoveThread(int id) {
		threads.remove(id);
		System.out.println("NotesThread finalized # " + id + " [" + listThreads(threads) + "]");
	}
	private static synchronized void debugInitThread(int id) {
		threadsInitialized.add(id);
		System.out.println("NotesThread initThread # " + id + " [" + listThreads(threadsInitialized) + "]");
	}
	private static synchronized void debugTermThread(int id, String time) {
		threadsInitialized.remove(id);
		System.out.println("NotesThread termThread # " + id + " (" + time + ") [" + listThreads(threadsInitialized) + "]");
	}
	/**
	 * Sorts a copy of the ids ascending for printing; for ids {5, 2, 9} the result starts "#3= "
	 * followed by the sorted array as StringUtil renders it.
	 */
	private static synchronized String listThreads(Set<Integer> threadSet) {
		Integer[] s = threadSet.toArray(new Integer[threadSet.size()]);
		new QuickSort.ObjectArray(s) {
			@Override
			public int compare(Object o1, Object o2) {
				Integer i1 = (Integer)o1;
				Integer i2 = (Integer)o2;
				return i1.intValue() - i2.intValue();
			}
		}.sort();
		return "#" + s.length + "= " + StringUtil.toString(s);
	}
	
	/**
	 * Logs creation, initialisation, termination with elapsed time, and finalisation of each pool
	 * thread; chosen by the factory only when DEBUG_THREADS is set.
	 */
	private static class DebugServiceThread extends ServiceThread {
		private long start;
		public DebugServiceThread(Runnable runnable, int id) {
			super(runnable, id, "PelmerioTaskExecutorService DebugServiceThread " + id);
			debugAddThread(id);
		}
		
		/**
		 * Runs when the thread object is garbage-collected, so the "finalized" log can appear long
		 * after the thread ended.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void finalize() {
			debugRemoveThread(id);
		}
		
		@Override
		public void initThread() {
			start = System.currentTimeMillis();
			debugInitThread(id);
			super.initThread();
		}
		@Override
		public void termThread() {
			long end = System.currentTimeMillis();
			debugTermThread(id, DateTimePeriod.formatPeriod(end-start));
			super.termThread();
		}
	}
	
	/**
	 * The counter is static, so ids are unique across all factory instances and start at 1.
	 */
	public static class DominoThreadFactory implements ThreadFactory {
		private static int spawnCount = 0;
		private static final Object sync = new Object();
		
		@Override
		public Thread newThread(Runnable runnable) {
			int id;
			synchronized(sync) {
				// Pre-increment under the lock: the first thread gets id 1, the second 2, even
				// when threads are requested concurrently.
				id = ++spawnCount;
			}
			return (DEBUG_THREADS ? new DebugServiceThread(runnable, id) : new ServiceThread(runnable, id));
		}
	}
	
	//************************************************************************
	//* Executor stuff
	//************************************************************************
	
	public static ExecutorService executorService = null;
	/**
	 * Lazily builds a pool held in executorService, separate from defaultJavaExecutor, and shares
	 * it among all async executors this service creates.
	 */
	@Override
	protected <T> TaskExecutor<T> createAsyncTaskExecutor() {
		synchronized(DominoTaskExecutorService.class) {
			if(executorService==null) {
				executorService = createExecutorService();
			}
		}
		return new DominoAsyncThreadTaskExecutor<T>(executorService);
	}
	
	/**
	 * Either flag value yields the same pool: no core threads, unbounded maximum, idle threads
	 * reclaimed after 20 000 ms, and direct hand-off through a SynchronousQueue with no task
	 * queueing.
	 */
	private static ExecutorService createExecutorService() {
    	if(LONGLIVED_THREADS) {
    		return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 20000, TimeUnit.MILLISECONDS,
    				new SynchronousQueue<Runnable>(), new DominoThreadFactory());
    	} else {
    		return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 20000, TimeUnit.MILLISECONDS,
    				new SynchronousQueue<Runnable>(), new DominoThreadFactory());
    	}
	}
}
