package com.pelmerio.domino.replicator.servlet.service;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.tasks.scheduler.ScheduledTask;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;
import com.pelmerio.commons.tasks.scheduler.impl.ScheduledTaskImpl;
import com.pelmerio.commons.tasks.scheduler.schedulers.IntervalScheduler;
import com.pelmerio.commons.tasks.scheduler.schedulers.NowScheduler;
import com.pelmerio.commons.tasks.scheduler.schedulers.Scheduler;
import com.pelmerio.commons.util.Callback;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.Activator;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.pelmerio.domino.replicator.schedule.ReplicatorSchedule;
import com.pelmerio.domino.replicator.util.ReplicationTrigger;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class manages the process of executing replicator tasks
 * and monitoring running tasks
 */
class ReplicatorTaskManager {

    private static final Logger log = ReplicatorLog.REPLICATOR_SCHEDULER;
    
    /**
     * Number of seconds to wait for completion for shutdown notifications
     */
    private static final int SHUTDOWN_TIMEOUT = 10*60;
    
    /**
     * Keyed by schedule document ID and only touched inside methods synchronized on this manager.
     */
    private final Map<String,ScheduledTaskImpl> activeTasks = new HashMap<String,ScheduledTaskImpl>();
    /**
     * Guarded by its own lock; iterating it requires synchronizing on the collection.
     */
    private final Collection<DominoBeanTaskProgress> activeProgressMonitors = Collections.synchronizedCollection(new ArrayList<DominoBeanTaskProgress>());
    private boolean running = false;
    private boolean stopping = false;

    /**
     * Returns whether the manager is running
     * 
     * @return {@code true} if the manager has been started but not terminated
     */
    public boolean isRunning() {
        return running;
    }
    
    /**
     * Returns whether the manager is in process of terminating scheduled replications
     * 
     * @return {@code true} if the manager is in process of terminating replications
     */
    public boolean isStopping() {
        return stopping;
    }
    
    /**
     * Returns whether the manager has any active replication tasks
     * 
     * @return whether any replication tasks are active
     */
    public boolean hasRunningTasks() {
        List<DominoBeanTaskProgress> monitors;
        synchronized (activeProgressMonitors) {
            // Snapshot taken under the lock so isComplete is called without holding it.
            monitors = new ArrayList<DominoBeanTaskProgress>(activeProgressMonitors);
        }
        for(DominoBeanTaskProgress monitor : monitors) {
            if(!monitor.isComplete()) {
                return true;
            }
        }
        return false;
    }
    
    public void initialize() {
        TaskScheduler taskScheduler = Platform.getService(TaskScheduler.class);
        taskScheduler.executeTask(new Task<Void>() {
            public String toString() {
                return "Replicator Initialization Task";
            }
            
            @Override
            public Void execute(TaskExecutorContext context) throws TaskException {
                try {
                    // Runs on the scheduler's thread; any failure is logged there and never
                    // reaches the caller of initialize.
                    initializeReplicatorTasks(true);
                } catch (Exception e) {
                    Platform.log(e);
                }
                return null;
            }
        });
    }
    
    /**
     * Sets up all replication tasks based off of the schedule documents
     * within the database.
     * 
     * @param runInitialization whether the {@code initialize()} method should be called
     * 		for each replication before running
     * @throws DominoException 
     */
    public synchronized void initializeReplicatorTasks(boolean runInitialization) throws DominoException, JsonException, SQLException, IOException {
        if(log.isDebugEnabled()) {
            log.debug("{0}#initializeReplicatorTasks: start", getClass().getSimpleName());
        }
        
        // Marked running before tasks are rebuilt, even if loading the schedules later throws.
        running = true;
        
        //Clear out any existing tasks
        clearReplicatorTasks();

        if(log.isDebugEnabled()) {
            log.debug("{0}#initializeReplicatorTasks: going to get schedules", getClass().getSimpleName());
        }
        
        // Get schedules from database
        List<ReplicatorSchedule> schedules = ReplicatorAPI.getReplicatorSchedules();
        
        if(log.isDebugEnabled()) {
            log.debug("{0}#initializeReplicatorTasks: got schedules: {1}", getClass().getSimpleName(), schedules);
        }
        
        // Schedule a replication task for each schedule
        for(ReplicatorSchedule schedule : schedules) {
            // startReplicatorTask also clears any task for the schedule and skips schedules that
            // cannot run on this server.
            startReplicatorTask(schedule, runInitialization);
        }
        
        if(log.isDebugEnabled()) {
            log.debug("{0}#initializeReplicatorTasks: done", getClass().getSimpleName());
        }
    }
    
    /**
     * Starts a new replication task for the given replication schedule
     * 
     * @param schedule a {@link ReplicatorSchedule} instance
     * @param runInitialization whether to run the {@code initialize()} method for the replication before starting
     */
    public synchronized void startReplicatorTask(ReplicatorSchedule schedule, boolean runInitialization) {
        TaskScheduler taskScheduler = Platform.getService(TaskScheduler.class);
        
        // Clear out any existing tasks for this replication
        clearReplicatorTask(schedule.getScheduleDocumentId());
        
        // Make sure that we can run this replication on this server
        if(!schedule.canRunOnServer(Activator.getDefault().getServerNameList())) {
            return;
        }
        
        IntervalScheduler interval = schedule.toIntervalScheduler();
        
        if(log.isDebugEnabled()) {
            log.debug("Created scheduler with startTime={0}, endTime={1}, interval={2}, valid={3}", 
                    interval.getStartTimeMs(),
                    interval.getEndTimeMs(),
                    interval.getIntervalMs()
            );
        }
        
        // Wrap a ReplicatorTask instance in Pelmerio wrapper object 
        //		to deal with context issues based on the document type
        ReplicatorTask repTask = new ReplicatorTask(schedule, runInitialization, ReplicationTrigger.SCHEDULED);
        
        // Schedule the task
        ScheduledTask scheduledTask = taskScheduler.scheduleTask(repTask, interval);
        
        // Make sure that any other types of scheduled tasks don't break our managing processes
        if(scheduledTask != null && !(scheduledTask instanceof ScheduledTaskImpl)) {
            throw new IllegalStateException("Unsupported scheduled task type " + scheduledTask.getClass().getName());
        }
        
        // Store the task in this object's cache
        this.activeTasks.put(schedule.getScheduleDocumentId(), (ScheduledTaskImpl) scheduledTask);
        
        if(log.isInfoEnabled()) {
            log.info("Replicator: First replication set for {0}", scheduledTask.getNextExecutionDate());
        }
    }
    
    /** 
     * Clears out all replication tasks 
     */
    public synchronized void clearReplicatorTasks() {
    	// Get a handle to the scheduler for removing the tasks
        TaskScheduler taskScheduler = Platform.getService(TaskScheduler.class);
        
        if(log.isInfoEnabled()) {
            log.info("Clearing out existing replicator tasks");
        }
        
        // Remove each task from the scheduler
        for(ScheduledTask task : this.activeTasks.values()) {
            // Tasks are removed from the scheduler before the map is emptied; clearing the map
            // alone would leave them scheduled.
            taskScheduler.removeScheduledTask(task);
        }
        
        // Clear out the cache object
        this.activeTasks.clear();
    }
    
    /**
     * Clears the schedule with the given document ID
     * 
     * @param documentId
     */
    public synchronized void clearReplicatorTask(String documentId) {
        if(this.activeTasks.containsKey(documentId)) {
            if(log.isInfoEnabled()) {
                log.info("Clearing out existing replicator task {0}", documentId);
            }
            
            // Get the task
            ScheduledTask task = this.activeTasks.remove(documentId);
            // Also false when the stored value is null, in which case there is nothing to
            // unschedule.
            if(task instanceof ScheduledTaskImpl) {
                // Pass it to the scheduler for removal
                ((ScheduledTaskImpl)task).getTaskScheduler().removeScheduledTask(task);
            }
        }
    }

    /**
     * Terminates any active scheduled replications
     */
    public void terminateScheduledReplicatorTasks() {
        // The flags are set outside the synchronized wait, so isStopping reports true while
        // terminateReplicatorTasks is still waiting for threads.
        stopping = true;
        terminateReplicatorTasks(ReplicationTrigger.SCHEDULED);
        stopping = false;
        // Only scheduled replications are stopped here, yet the manager is marked as not running.
        running = false;
    }
    
    /**
     * Terminates active replications with the given trigger.
     * Will make multiple attempts within a timeout period to confirm
     * that all replications have stopped.
     * 
     * @param trigger
     */
    private synchronized void terminateReplicatorTasks(ReplicationTrigger trigger) {
        // Get a handle to any known threads that trigger currently running tasks
        Collection<Thread> threads = getActiveThreads(trigger);
        // Nothing is running for this trigger, so return without logging or waiting.
        if(threads == null || threads.isEmpty()) return;
        
        if(log.isInfoEnabled()) {
            int activeCount = threads.size();
            if(activeCount > 1) {
                log.info("{0}: Terminating {1} active replicators", getClass().getSimpleName(), activeCount);
            } else {
                log.info("{0}: Terminating active replicator", getClass().getSimpleName());
            }
        }
        
        // Iterate over each thread in the given scope and kill each one
        for(Thread activeScheduledThread : threads) {
            activeScheduledThread.interrupt();
        }
        
        // Pause while the interrupts propagate
        try {
            // Short grace period so threads that react quickly to the interrupt are not counted in
            // the first wait pass; an interrupt of this thread just ends the pause early.
            Thread.sleep(250);
        } catch (InterruptedException e1) {
        }
        
        // Refresh the list
        threads = getActiveThreads(trigger);
        
        // Wait for termination, making multiple attempts and logging along
        //		the way to make note of which ones are still running
        int attemptCount = 0;
        // getActiveThreads never returns null, so the loop ends only when every matching monitor
        // reports completion or the timeout is hit.
        while(!threads.isEmpty()) {
            int activeCount = threads.size();
            if(log.isWarnEnabled()) {
                if(activeCount > 1) {
                    log.warn("{0}: Awaiting termination of {1} active replicators", getClass().getSimpleName(), activeCount);
                } else {
                    log.warn("{0}: Awaiting termination of active replicator", getClass().getSimpleName());
                }
            }
            
            // Each pass sleeps 5 seconds, so the check compares elapsed seconds with
            // SHUTDOWN_TIMEOUT before the counter is incremented. With 600 seconds, passes 0 to
            // 120 still sleep and pass 121 (605 > 600) gives up, about 605 seconds after the first
            // 250 ms pause.
            if(attemptCount++ * 5 > SHUTDOWN_TIMEOUT) {
                if(log.isErrorEnabled()) {
                    // Try to log stack traces of remaining thread to see what
                    //		is stuck
                    log.error("{0}: Unable to terminate active replicators within {1} seconds", getClass().getSimpleName(), SHUTDOWN_TIMEOUT);
                    int threadNumber = 1;
                    for(Thread thread : threads) {
                        StackTraceElement[] stack = thread.getStackTrace();
                        StringBuilder line = new StringBuilder();
                        line.append(StringUtil.format("{0}: Thread #{1} stack:\n", getClass().getSimpleName(), threadNumber++));
                        for(StackTraceElement el : stack) {
                            line.append('\n');
                            line.append('\t');
                            line.append(el);
                        }
                        log.error(line.toString());
                    }
                }
                // Giving up only stops the waiting; the stuck threads are logged but keep running.
                break;
            }
            
            // Wait a bit
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            
            threads = getActiveThreads(trigger);
        }
    }
    
    /**
     * Returns a list of all active threads with the given trigger
     * 
     * @param trigger a {@link ReplicationTrigger}
     * @return a {@link Collection} of {@link Thread} instance
     */
    private Collection<Thread> getActiveThreads(ReplicationTrigger trigger) {
        Collection<Thread> threads = new ArrayList<Thread>();
        // Only incomplete monitors of the given trigger contribute threads; a thread with several
        // such monitors appears once per monitor.
        synchronized (this.activeProgressMonitors) {
            for(DominoBeanTaskProgress task : this.activeProgressMonitors) {
                if(task.getTrigger() == trigger && !task.isComplete()) {
                    threads.add(task.getThread());
                }
            }
        }
        return threads;
    }
    
    /**
     * Terminates all running replication tasks
     */
    public synchronized void terminateAllReplicatorTasks() {
        // stopping stays true until removeProgressMonitor empties the monitor list.
        stopping = true;
        for(ReplicationTrigger trigger : ReplicationTrigger.values()) {
            terminateReplicatorTasks(trigger);
        }
        running = false;
    }
    
    public Collection<DominoBeanTaskProgress> getActiveProgressMonitors() {
        // This returns the live synchronized collection, not a copy; callers must synchronize on
        // it while iterating.
        return this.activeProgressMonitors;
    }
    
    /**
     * Creates a new progress monitor instance and associates it with this
     * manager.
     * 
     * @param thread the {@link Thread} running the replication
     * @param trigger the {@link ReplicationTrigger} activating the replication
     * @param schedule the schedule definition causing the replication
     * @param type the {@link DominoBeanTaskProgress.Type} of replication
     * @return the monitor instance associated with this replication task
     */
    public synchronized DominoBeanTaskProgress addProgressMonitor(Thread thread, ReplicationTrigger trigger, ReplicatorSchedule schedule, DominoBeanTaskProgress.Type type) {
        DominoBeanTaskProgress progress = new DominoBeanTaskProgress(thread,trigger,schedule,type);
        synchronized(activeProgressMonitors) {
            for(Iterator<DominoBeanTaskProgress> existing = this.activeProgressMonitors.iterator(); existing.hasNext();) {
                DominoBeanTaskProgress mon = existing.next();
                // Only completed monitors of this same schedule are pruned, so one schedule never
                // piles up finished entries; running ones and other schedules are kept.
                if(mon.isComplete() && StringUtil.equals(mon.getSchedule().getScheduleDocumentId(), schedule.getScheduleDocumentId())) {
                    existing.remove();
                }
            }
            this.activeProgressMonitors.add(progress);
            return progress;
        }
    }
    
    /**
     * Removes the given monitor instance from this manager
     * 
     * @param taskProgress the {@link DominoBeanTaskProgress} instance to remove
     */
    public void removeProgressMonitor(DominoBeanTaskProgress taskProgress) {
        synchronized (activeProgressMonitors) {
	        this.activeProgressMonitors.remove(taskProgress);
	        // The last monitor leaving ends the stopping phase; terminateAllReplicatorTasks relies
	        // on this, since it never clears the flag itself.
	        if(this.activeProgressMonitors.isEmpty()) {
	            this.stopping = false;
	        }
        }
    }
    
    /**
     * Returns null when the schedule is null or an incomplete monitor already holds the same
     * schedule ID, compared ignoring case. Otherwise it registers a monitor for the calling
     * thread. Being synchronized keeps the check and the add atomic among callers of this method.
     */
    public synchronized DominoBeanTaskProgress claimScheduleOrStop(
    		ReplicatorSchedule schedule, 
    		ReplicationTrigger trigger, 
    		DominoBeanTaskProgress.Type type
    	) {
    	if(schedule == null) {
    		return null;
    	}
    	
        List<DominoBeanTaskProgress> activeProgressMonitors;
        // Copy under the collection's lock so isComplete and the schedule checks run without
        // holding it.
        synchronized (this.activeProgressMonitors) {
            activeProgressMonitors = new ArrayList<DominoBeanTaskProgress>(this.activeProgressMonitors);
        }
        for(DominoBeanTaskProgress progress : activeProgressMonitors) {
            if(!progress.isComplete() && StringUtil.equalsIgnoreCase(schedule.getScheduleDocumentId(), progress.getSchedule().getScheduleDocumentId())) {
                // Something is already running on the same schedule
            	if(trigger==ReplicationTrigger.SCHEDULED || !type.isReplicationType()) {
                    return null;
            	} else {
                    // Make a note that we should re-run immediately afterwards
                    progress.requestRerun(trigger);
                    return null;
            	}
            }
        }
        // The current thread is recorded, so it is the thread interrupted by
        // terminateReplicatorTasks.
        return addProgressMonitor(Thread.currentThread(), trigger, schedule, type);
    } 
    
    public void executeTask(Task<?> task, Callback<Void> callback) {
        TaskScheduler taskScheduler = Platform.getService(TaskScheduler.class);
        // NowScheduler makes the task run as soon as the scheduler picks it up; it is not stored
        // in activeTasks, so clearing tasks does not affect it.
        ScheduledTask scheduledTask = new ScheduledTaskImpl(taskScheduler, task, null, new NowScheduler(), callback);
        taskScheduler.scheduleTask(scheduledTask);
    }    
}
