/*
 * Runs inside the Domino HTTP stack only to own a ReplicatorTaskManager and to expose it to
 * console commands and static callers through the static instance field. The constructor publishes
 * instance, starts the manager when notes.ini and the configuration note allow it, and schedules
 * ManagerCleanupTask. Each start, stop and restart path first asks getStatus, which derives one
 * Status from the manager's stopping, running and has-tasks flags. It then runs the manager work
 * inside AccessController.doPrivileged, and stop and restart hand that work to a new thread and
 * return at once. destroyService tears the tasks down, unschedules the cleanup and clears
 * instance.
 */
package com.pelmerio.domino.replicator.servlet.service;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.tasks.scheduler.ScheduledTask;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;
import com.pelmerio.commons.tasks.scheduler.schedulers.IntervalScheduler;
import com.pelmerio.commons.tasks.scheduler.schedulers.NowScheduler;
import com.pelmerio.commons.util.Callback;
import com.pelmerio.commons.util.Lic;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.platform.DominoTaskExecutorService;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.pelmerio.domino.replicator.configdb.ReplicatorConfiguration;
import com.pelmerio.domino.replicator.schedule.ReplicatorDefinition;
import com.pelmerio.domino.replicator.schedule.ReplicatorSchedule;
import com.pelmerio.domino.replicator.tasks.ClearDatabaseTask;
import com.pelmerio.domino.replicator.util.ReplicationTrigger;
import com.pelmerio.domino.replicator.util.ReplicatorConfigUtil;
import com.ibm.designer.runtime.domino.adapter.ComponentModule;
import com.ibm.designer.runtime.domino.adapter.HttpService;
import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletRequestAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletResponseAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpSessionAdapter;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;

/**
 * Domino HTTP service that serves no requests: doService always returns false and getModules adds
 * nothing. It owns the replicator task manager and answers "tell ... pelmerio" console commands.
 */
public class PelmerioReplicatorService extends HttpService {
	
	private static final Logger log = ReplicatorLog.REPLICATOR_SCHEDULER;

	public enum Status {
		RUNNING,
		REPLICATING,
		STOPPED,
		STOPPING,
		MANUAL_ONLY
	}

	public static final String MANAGER_CLEANUP_INTERVAL = "5s";
	/**
	 * Set by the constructor and reset to null by destroyService; ManagerCleanupTask and
	 * triggerReplication check it for null and do nothing when it is unset.
	 */
	public static PelmerioReplicatorService instance;

	// Set PelmerioReplicatorService=0 in notes.ini to disable scheduled replication at startup.
	private static final String NOTES_INI_PROPERTY = "PelmerioReplicatorService";
	
	public static final String QUEUE_NAME = "com.pelmerio.dbwatcher";
	
	/**
	 * Package-visible so that the cleanup task (through getManager) and the static helpers can
	 * reach it without going through the public methods.
	 */
	final ReplicatorTaskManager manager = new ReplicatorTaskManager();
	/**
	 * Stays null until initCleanupTask schedules the task; destroyService unschedules it only when
	 * it is non-null.
	 */
	private ScheduledTask managerCleanupTask;
	
	ReplicatorTaskManager getManager() {
		return manager;
	}

	/**
	 * Instantiates a new replicator service.
	 *
	 * @param env
	 *            the lcd env
	 */
	public PelmerioReplicatorService(LCDEnvironment env) {
		super(env);
		instance = this;

		// isEnabledAtStartup and initialize share one try with initCleanupTask, so an exception
		// from either one skips scheduling the cleanup task; the exception is logged and
		// construction still completes.
		try {
			if (isEnabledAtStartup()) {
				if(log.isDebugEnabled()) {
					log.debug("{0}: spawning initialization thread", getClass().getSimpleName());
				}
				manager.initialize();
			}

			initCleanupTask();
		} catch(Exception e) {
			Platform.log(e);
		}

	}

	/**
	 * Returns true only when notes.ini does not say 0 and the configuration note enables scheduled
	 * replication. A DominoException while reading the configuration is logged and counted as
	 * disabled, while one from reading notes.ini propagates to the caller.
	 */
	private boolean isEnabledAtStartup() throws DominoException {
		
		
		String iniProperty = DominoAPI.get().OSGetEnvironmentString(NOTES_INI_PROPERTY);

		// Only the exact string "0" disables; an unset entry or any other value goes on to the
		// configuration note.
		if("0".equals(iniProperty)) {
			if(log.isInfoEnabled()) {
				log.info("{0}: Scheduled replication is disabled via notes.ini", getClass().getSimpleName());
			}
			return false;
		}

		NSFSession session = new NSFSession(DominoAPI.get());
		try {
			ReplicatorConfiguration config = ReplicatorConfiguration.get(session);
			if(config.isScheduledReplicationEnabled()) {
				if(log.isInfoEnabled()) {
					log.info("{0}: Scheduled replication is enabled via the configuration note", getClass().getSimpleName());
				}
				return true;
			} else {
				if(log.isInfoEnabled()) {
					log.info("{0}: Scheduled replication is disabled via the configuration note", getClass().getSimpleName());
				}
			}
		} catch(DominoException e) {
			if(log.isErrorEnabled()) {
				log.error("{0}: Unable to access Sync Admin configuration from database \"{1}\": {2}", getClass().getSimpleName(), ReplicatorConfigUtil.getReplicationAdminDatabasePath(), e.getLocalizedMessage());
			}
		} finally {
			// Freed on every path, including the early return of true.
			session.free();
		}

		return false;
	}

	private void initCleanupTask() {
		if(managerCleanupTask==null) {
			IntervalScheduler monitorSchedule = new IntervalScheduler();
			monitorSchedule.setInterval(MANAGER_CLEANUP_INTERVAL);

			// Runs ManagerCleanupTask on the interval in MANAGER_CLEANUP_INTERVAL for as long as
			// the service lives.
			managerCleanupTask = Platform.getService(TaskScheduler.class).scheduleTask(new ManagerCleanupTask(), monitorSchedule);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.designer.runtime.domino.adapter.HttpService#refreshSettings()
	 */
	public void refreshSettings() {
		if(log.isDebugEnabled()) {
			log.debug("{0}: refresh settings", getClass().getSimpleName());
		}
		super.refreshSettings();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.designer.runtime.domino.adapter.HttpService#getModules(java.util.List)
	 */
	public void getModules(List<ComponentModule> modules) {
		// We do nothing
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.designer.runtime.domino.adapter.HttpService#doService(java.lang.String, java.lang.String, com.ibm.designer.runtime.domino.bootstrap.adapter.HttpSessionAdapter, com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletRequestAdapter, com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletResponseAdapter)
	 */
	public boolean doService(String contextPath, String path, HttpSessionAdapter httpSession,
			HttpServletRequestAdapter httpRequest, HttpServletResponseAdapter httpResponse)
					throws ServletException, IOException {
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.designer.runtime.domino.adapter.HttpService#tellCommand(java.lang.String)
	 */
	@SuppressWarnings("deprecation")
	public Object tellCommand(String command) {
		// Only commands beginning with "pelmerio " (in any case) are handled here. Unknown
		// "pelmerio" subcommands and all other commands fall through to the superclass.
		if (!StringUtil.isEmpty(command) && command.toLowerCase().startsWith("pelmerio ")) {
			if(log.isDebugEnabled()) {
				log.debug("{0}: tell command {1}", getClass().getSimpleName(), command);
			}
			// Read once, so every branch below decides on the same snapshot even if the manager
			// changes state in the meantime.
			Status status = getStatus();
			if ("pelmerio status".equalsIgnoreCase(command)) {
				if (status == Status.REPLICATING) {
					Platform.log("Active replicators:");
					final Collection<DominoBeanTaskProgress> monitors = manager.getActiveProgressMonitors();
					// Iterates the manager's collection itself while holding its monitor.
					synchronized (monitors) {
						for (DominoBeanTaskProgress progress : monitors) {
							Platform.log("Adapter name={0}, instance ID={1}, estimated={2}, processed={3}",
									progress.getTitle(), progress.getMessage(), progress.getEstimated(),
									progress.getProcessed());
						}
					}
				}
				String filePath = null;
				try {
					filePath = ReplicatorAPI.getActiveAdminDatabasePath();
				} catch (DominoException e) {
					// A path that cannot be read is shown as the exception text in brackets, so
					// the status reply is still returned.
					filePath = "[" + e.toString() + "]";
				}
				// For example, a running service yields "PelmerioReplicatorService: RUNNING
				// (license text, configuration database path)".
				return StringUtil.format("{0}: {1} ({2}, configuration database {3})",
						getClass().getSimpleName(), status, StringUtil.trim(Lic.getLicenseText()), filePath);
			} else if ("pelmerio stop".equalsIgnoreCase(command)) {
				if (status == Status.REPLICATING || status == Status.RUNNING) {
					try {
						stopReplicatorService();
						// Returned as soon as stopReplicatorService has handed the shutdown to a
						// background thread, before the tasks are actually gone.
						return "Pelmerio replicator service stopped";
					} catch (PrivilegedActionException e) {
						Platform.log(e);
						return "Encountered exception stopping the replicator service: " + e.toString();
					}
				} else {
					return "Pelmerio replicator is not running";
				}
			} else if ("pelmerio start".equalsIgnoreCase(command)) {
				if (status == Status.RUNNING || status == Status.REPLICATING) {
					return "Pelmerio replicator is already running";
				} else if (status == Status.STOPPING) {
					return "Pelmerio replicator service is shutting down; please wait for shutdown to finish";
				} else {
					try {
						startReplicatorService();
						return "Pelmerio replicator service started";
					} catch (PrivilegedActionException e) {
						Platform.log(e);
						return "Encountered exception starting the replicator service: " + e.toString();
					}
				}
			} else if ("pelmerio restart".equalsIgnoreCase(command)) {
				try {
					// No status check here: restartReplicatorService picks the action itself and
					// does nothing while STOPPING.
					restartReplicatorService();
					return "Pelmerio replicator restarted";
				} catch (PrivilegedActionException e) {
					Platform.log(e);
					return "Encountered exception starting the replicator service: " + e.toString();
				}
			}
		}
		return super.tellCommand(command);
	}
	
	@Override
	public void destroyService() {
		if(log.isInfoEnabled()) {
			log.info("{0}: Destroying service instance", getClass().getSimpleName());
		}
		// Tasks are cleared and terminated first, the cleanup is unscheduled next, and instance is
		// nulled last, so a cleanup pass that still runs finds either the live service or null.
		manager.clearReplicatorTasks();
		manager.terminateAllReplicatorTasks();
		if (managerCleanupTask != null) {
			Platform.getService(TaskScheduler.class).removeScheduledTask(managerCleanupTask);
		}

		super.destroyService();
		instance = null;
	}

	/**
	 * Stopping outranks everything else. Otherwise the running flag picks REPLICATING or RUNNING,
	 * and its absence picks MANUAL_ONLY or STOPPED, split on whether any task is running. For
	 * example, not stopping, not running and one task active gives MANUAL_ONLY.
	 */
	public Status getStatus() {
		if (manager.isStopping()) {
			return Status.STOPPING;
		} else if (manager.isRunning()) {
			if (manager.hasRunningTasks()) {
				return Status.REPLICATING;
			} else {
				return Status.RUNNING;
			}
		} else {
			if (manager.hasRunningTasks()) {
				return Status.MANUAL_ONLY;
			} else {
				return Status.STOPPED;
			}
		}
	}

	public Collection<DominoBeanTaskProgress> getActiveProgressMonitors() {
		// A read-only view of the manager's collection, not a copy, so it reflects later additions
		// and removals.
		return Collections.unmodifiableCollection(manager.getActiveProgressMonitors());
	}

	/**
	 * Synchronized on the service, so concurrent calls through this method reach the manager one
	 * at a time.
	 */
	public synchronized void startReplicatorTask(ReplicatorSchedule schedule, boolean runInitialization) {
		manager.startReplicatorTask(schedule, runInitialization);
	}

	public void clearReplicatorTask(String documentId) {
		manager.clearReplicatorTask(documentId);
	}

	@SuppressWarnings("deprecation")
	public void stopReplicatorService() throws PrivilegedActionException {
		Status status = getStatus();
		switch (status) {
		case RUNNING:
		case REPLICATING:
			AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
				@Override
				public Void run() throws Exception {
					ExecutorService execService = Executors.newCachedThreadPool(new DominoTaskExecutorService.DominoThreadFactory());
					execService.execute(new Runnable() {
						@Override
						public void run() {
							manager.terminateScheduledReplicatorTasks();
							manager.clearReplicatorTasks();
						}
					});
					return null;
				}
			});
			break;
		case STOPPED:
		case MANUAL_ONLY:
		case STOPPING:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	public void startReplicatorService() throws PrivilegedActionException {
		Status status = getStatus();
		switch (status) {
		case STOPPED:
		case MANUAL_ONLY:
			AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
				@Override
				public Void run() throws Exception {
					manager.initializeReplicatorTasks(false);
					return null;
				}
			});
			break;
		case RUNNING:
		case REPLICATING:
		case STOPPING:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	public void restartReplicatorService() throws PrivilegedActionException {
		Status status = getStatus();
		switch (status) {
		case RUNNING:
		case REPLICATING:
			AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
				@Override
				public Void run() throws Exception {
					ExecutorService execService = Executors.newCachedThreadPool(new DominoTaskExecutorService.DominoThreadFactory());
					execService.execute(new Runnable() {
						@Override
						public void run() {
							manager.terminateScheduledReplicatorTasks();
							try {
								manager.initializeReplicatorTasks(false);
							} catch (Exception e) {
								ReplicatorLog.logToDatabase(e, PelmerioReplicatorService.class.getSimpleName(), null);
								if(log.isErrorEnabled()) {
									log.e(e, "Error during replicator initialization");
								}
							}
						}
					});
					return null;
				}
			});
			break;
		case STOPPED:
		case MANUAL_ONLY:
			startReplicatorService();
			break;
		case STOPPING:
			break;
		}
	}

	/**
	 * Starts one ReplicatorTask for the schedule with the given trigger, but only while a service
	 * exists and is RUNNING or REPLICATING; otherwise it returns silently.
	 */
	public static void triggerReplication(final ReplicatorSchedule schedule, final ReplicationTrigger triggerType)
			throws Exception {
		final PelmerioReplicatorService service = PelmerioReplicatorService.instance;
		if (service != null) {
			switch (service.getStatus()) {
			case RUNNING:
			case REPLICATING:
				// continue
				break;
			default:
				return;
			}
			AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
				@Override
				public Void run() throws Exception {
					service.manager.executeTask(new ReplicatorTask(schedule, true, triggerType), null);
					return null;
				}
			});
		}
	}

	/**
	 * Schedules the clear to run at once on the task scheduler and returns without waiting.
	 * Inside, the schedule is claimed with a CLEAR monitor, the database name is resolved and
	 * ClearDatabaseTask runs synchronously; any exception in that block is rethrown as
	 * TaskException.
	 */
	public static void clearTargetDatabase(final ReplicatorSchedule schedule,
			final ReplicatorDefinition replicator) throws Exception {
		TaskScheduler scheduler = Platform.getService(TaskScheduler.class);
		scheduler.scheduleTask(new Task<Void>() {
			@Override
			public Void execute(TaskExecutorContext context) throws TaskException {	
				try {
					AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
						@Override
						public Void run() throws Exception {
							final DominoBeanTaskProgress progress = instance.getManager().claimScheduleOrStop(schedule, ReplicationTrigger.MANUAL, DominoBeanTaskProgress.Type.CLEAR);
							// Bail if we didn't acquire the schedule
							if(progress==null) {
								return null;
							}
	
							// Falls back to the adapter's database name when the replicator names
							// no Pelmerio database. If neither is found, the value is passed on as
							// is.
							String dbName = replicator.getPelmerioDbName();
							if(StringUtil.isEmpty(dbName)) {
								BasicDatabaseAdapter adapter = ReplicatorAPI
										.getDatabaseAdaptersByName(false).get(replicator.getAdapterName());
								if(adapter!=null) {
									dbName = adapter.getDbName();
								}
							}
							progress.init(dbName, "");
							
							// Both callbacks remove the CLEAR monitor, so it leaves the active
							// list whether the clear succeeds or fails.
							Platform.getService(TaskScheduler.class).executeTaskSync(new ClearDatabaseTask(schedule, replicator, progress), null, new Callback<Void>() {
								@Override
								public Object success(Void value) {
									instance.manager.removeProgressMonitor(progress);
									return null;
								}
								@Override
								public void failure(Throwable t) {
									instance.manager.removeProgressMonitor(progress);
								}
							});
							
							return null;
						}
					});
				} catch(Exception e) {
					throw new TaskException(e);
				}
				return null;
			}
		}, new NowScheduler());

	}
	
	private static final boolean EXTMGR_AVAILABLE;
	static {
		boolean result = false;
		try {
			int mq = DominoAPI.get().MQOpen(QUEUE_NAME, 0);
			DominoAPI.get().MQClose(mq, 0);
			result = true;
		} catch(DominoException e) {
			// Swallow
		}
		EXTMGR_AVAILABLE = result;
	}
	
	/**
	 * Returns the value cached at class load; the queue is not probed again.
	 */
	public static boolean isExtMgrAddinAvailable() {
		return EXTMGR_AVAILABLE;
	}
}
