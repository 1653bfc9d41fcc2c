/*
 * Runs each task's work inside a Domino NotesContext bound to the current thread, and can trace
 * native allocations for the first few executions. execute first makes sure a context exists,
 * creating one from the thread's module class loader when needed, then calls the subclass's
 * doExecute, and finally ends the context only if this call created it. A static counter shared by
 * every subclass numbers the executions. Once the count reaches the limit read at class load,
 * tracing is switched off for all tasks.
 */
package com.pelmerio.domino.replicator.tasks;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.struct.NativeAllocationTracer;
import com.ibm.domino.xsp.module.nsf.ModuleClassLoader;
import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

public abstract class AbstractNotesContextTask<T> extends Task<T> {

	private static final Logger log = ReplicatorLog.REPLICATOR;

	/**
	 * Number of executions to trace, read once from the environment at class load; 0 leaves
	 * tracing off, and execute resets it to 0 once the limit is passed.
	 */
	public static volatile int MAX_MEMORY_ALLOCATION = 0;
	/**
	 * Count of executions that have checked for tracing, shared by every subclass and guarded by
	 * the class lock.
	 */
	private static int MEMORY_ALLOCATION = 0;
	
	static {
		// Catching Throwable keeps a failing native call from breaking class initialization; the
		// limit then stays 0.
		try {
			MAX_MEMORY_ALLOCATION = DominoAPI.get().OSGetEnvironmentInt("Pelmerio_Task_DebugAlloc");
			if(MAX_MEMORY_ALLOCATION>0) {
				NativeAllocationTracer.TRACE_OBJECTS = true;
				System.out.println(">>> TRACKING ALLOCATION: " + MAX_MEMORY_ALLOCATION);
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return "AbstractNotesContextTask";
	}
	
	@Override
	public T execute(TaskExecutorContext context) throws TaskException {
		// True only when this call created the context, so the finally block ends only contexts it
		// owns.
		boolean termContext = initNotesContext();
		try {
			
			// If required - Activate the allocation tracing here
			if(MAX_MEMORY_ALLOCATION>0) {
				int mem;
				synchronized(AbstractNotesContextTask.class) {
					// Post-increment under the lock gives each execution a distinct number: with a
					// limit of 2, executions 0 and 1 are traced and the third (number 2) turns
					// tracing off.
					mem = MEMORY_ALLOCATION++;
				}
				if(mem<MAX_MEMORY_ALLOCATION) {
					System.out.println(">>> BEGIN MEMORY ALLOC TRACK #"+mem);
					long previousDebugLevel = DominoAPI.get().OSGetThreadDebug();
					try {
						// The raised debug level lasts only for doExecute and is restored in
						// finally even if doExecute throws.
						DominoAPI.get().OSSetThreadDebug(3);
						return doExecute(context);
					} finally {
						DominoAPI.get().OSSetThreadDebug(previousDebugLevel);
						System.out.println(">>> OBJECT DUMP #"+mem);
						NativeAllocationTracer.dump();
						System.out.println(">>> END MEMORY ALLOC TRACK #"+mem);
					}
				} else {
					MAX_MEMORY_ALLOCATION = 0;
					NativeAllocationTracer.TRACE_OBJECTS = false;
				}
			}
			// Reached when tracing is off or has just been switched off.
			return doExecute(context);
			
		} finally {
			if (termContext) {
				if (log.isDebugEnabled()) {
					log.debug("Terminating NotesContext");
				}
				NotesContext.termThread();
			}
			
		}
	}
	
	protected abstract T doExecute(TaskExecutorContext context) throws TaskException;

	/**
	 * Returns true only when the thread has no context and its context class loader is a
	 * ModuleClassLoader; an existing context, another loader or any exception (logged) gives
	 * false.
	 */
	private static boolean initNotesContext() {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
				try {
					NotesContext notesContext = NotesContext.getCurrentUnchecked();
					if (notesContext == null) {
						if (log.isDebugEnabled()) {
							log.debug("Replicator: NotesContext not yet initialized for thread");
						}
						
						// Need to grab the module from the ClassLoader and then create the context
						ClassLoader cl = Thread.currentThread().getContextClassLoader();
						if (cl instanceof ModuleClassLoader) {
							ModuleClassLoader moduleLoader = ((ModuleClassLoader) cl);
							
							// The module is read from the private field "module" by reflection; if
							// the field is absent, the exception is caught and no context is
							// created.
							Field moduleField = ModuleClassLoader.class.getDeclaredField("module");
							moduleField.setAccessible(true);
							NSFComponentModule module = (NSFComponentModule) moduleField.get(moduleLoader);
							
							notesContext = new NotesContext(module);
							NotesContext.initThread(notesContext);
							if (log.isDebugEnabled()) {
								log.debug("Replicator: initialized NotesContext");
							}
							
							return true;
						}
					}
				} catch (Exception e) {
					Platform.log(e);
				}
				return false;
			}
		});
	}
	
}
