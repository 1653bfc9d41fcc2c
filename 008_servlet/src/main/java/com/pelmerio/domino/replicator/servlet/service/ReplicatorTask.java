/*
 * Runs the replication definitions of one schedule inside a Domino session, reports each step on a
 * shared progress object, and reruns itself when a rerun was requested during the pass. doExecute
 * first claims the schedule through the service manager and skips the pass when the manager
 * reports it is already running. It then opens a session for the configured run-as user, or the
 * current user, and walks the definitions in order. A definition may auto-deploy its target
 * database on the first pass only, then replicates either once or once per listed instance ID,
 * writing a log entry with timing and count metadata to the database. The initialized flag and the
 * stacked trigger carry state from one pass to the next.
 */
package com.pelmerio.domino.replicator.servlet.service;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.tasks.scheduler.ScheduledTask;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;
import com.pelmerio.commons.tasks.scheduler.schedulers.IntervalScheduler;
import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.lsxbe.NapiLotusUtil;
import com.pelmerio.domino.napi.struct.SMM;
import com.pelmerio.domino.napi.util.DominoUtils;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.platform.PluginDominoPlatform;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.pelmerio.domino.replicator.schedule.ReplicatorDefinition;
import com.pelmerio.domino.replicator.schedule.ReplicatorSchedule;
import com.pelmerio.domino.replicator.tasks.AbstractNotesContextTask;
import com.pelmerio.domino.replicator.util.ReplicationTrigger;
import com.pelmerio.domino.util.DominoUtil;
import com.ibm.commons.util.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import lotus.domino.Session;

/**
 * Task that runs the replications defined by a {@link ReplicatorSchedule}.
 */
public class ReplicatorTask extends AbstractNotesContextTask<Void> {
	/**
	 * Trace-only helper scheduled every 30 seconds while a pass runs; it logs the session's child
	 * object and struct counts plus the global allocated struct count, so their growth can be
	 * followed during a pass.
	 */
	private static class SessionDebugTask extends Task<Void> {
		private final NSFSession session;

		public SessionDebugTask(NSFSession session) {
			this.session = session;
		}

		@Override
		public String toString() {
			return "Replicator Session Debug Task"; //$NON-NLS-1$
		}

		@Override
		public Void execute(TaskExecutorContext parentContext) throws TaskException {
			// The owning pass frees the session in its finally block before it removes this
			// scheduled task, so a tick that lands between the two finds a freed session and only
			// logs a skip.
			if(session == null || session.isFreed()) {
				if(log.isTraceEnabled()) {
					log.trace("{0}: Skipped execution for session {1}", getClass().getSimpleName(), session); //$NON-NLS-1$
				}
			} else {
				if(log.isTraceEnabled()) {
					log.trace("{0}: Current session child count is {1}", getClass().getSimpleName(), session.getChildObjectCount()); //$NON-NLS-1$
					log.trace("{0}: Current session child struct count is {1}", getClass().getSimpleName(), session.getChildStructCount()); //$NON-NLS-1$
					log.trace("{0}: Current allocated struct count is {1}", getClass().getSimpleName(), SMM.getCount()); //$NON-NLS-1$
				}
			}
			return null;
		}
		
	}

	private static final Logger log = ReplicatorLog.REPLICATOR_SCHEDULER;
	
	private final ReplicatorSchedule schedule;
	/**
	 * False only before the first pass of a task built with deployOnInit true; it is set true
	 * after every pass, whether it succeeded or failed, so auto-deploy runs at most on the first
	 * pass.
	 */
	private boolean initialized;
	/**
	 * Trigger passed at construction; this is the one used when claiming the schedule.
	 */
	private ReplicationTrigger trigger;
	/**
	 * Trigger of a rerun requested during the previous pass, or null; replaced after each pass
	 * that ends normally.
	 */
	private ReplicationTrigger stackedTrigger;
	
	public ReplicatorTask(ReplicatorSchedule schedule, boolean deployOnInit, ReplicationTrigger trigger) {
		this.schedule = schedule;
		this.trigger = trigger;
		// Example: deployOnInit true gives initialized false, so the first doExecute sees firstRun
		// true and deploys every definition marked auto-deploy; deployOnInit false skips
		// deployment from the start.
		this.initialized = !deployOnInit;
		if(log.isInfoEnabled()) {
			log.info("Replicator: Created replicator task #{0}, schedule={1}, initializeOnStart={2}, trigger={3}", System.identityHashCode(this), schedule, deployOnInit, trigger); //$NON-NLS-1$
		}
	}
	
	public ReplicatorSchedule getSchedule() {
		return this.schedule;
	}
	
	@Override
	public String toString() {
		return "Replicator Task, " + schedule.getTitle(); //$NON-NLS-1$
	}
	
	/**
	 * Prefers the rerun trigger, so a rerun's log entries report what asked for it rather than the
	 * trigger the task was created with.
	 */
	public ReplicationTrigger getTrigger() {
		return stackedTrigger != null ? stackedTrigger : trigger;
	}

	@Override
	public Void doExecute(TaskExecutorContext executorContext) throws TaskException {
		// With no running service instance there is no manager to claim the schedule from, so the
		// pass is skipped without logging.
		if(PelmerioReplicatorService.instance == null) {
			return null;
		}
		// A non-null result means this pass owns the schedule; the progress object starts in the
		// SETUP state and is reused for every definition and instance below.
		final DominoBeanTaskProgress progress = PelmerioReplicatorService.instance.getManager().claimScheduleOrStop(schedule, trigger, DominoBeanTaskProgress.Type.SETUP);
		if(progress == null) {
			// then there's already an instance running
			if(log.isTraceEnabled()) {
				log.trace("Replicator: Skipping {0}-triggered replication for already-running schedule {1}", trigger, schedule); //$NON-NLS-1$
			}
			return null;
		}
		if(log.isInfoEnabled()) {
			log.info("Replicator: initializing replication with schedule {0}", schedule); //$NON-NLS-1$
		}
		
		boolean canceled = false;
		// Shadows the field: the claim above used the constructor trigger, while everything below,
		// including log metadata, uses the rerun trigger when one is stacked.
		ReplicationTrigger trigger = getTrigger();
		
		// Name the thread after this task
		Thread.currentThread().setName(this.toString());

		progress.init(schedule.getTitle(), ""); //$NON-NLS-1$
		progress.beginTask(0, "Initializing"); //$NON-NLS-1$
		// One mutable map passed to every runReplication call of this pass; its sourceDbPath entry
		// is overwritten per definition or instance, and keeps the previous value when a
		// definition has no adapter.
		Map<String,Object> cargo = JsonObject.of("scheduleTitle", schedule.getTitle()); //$NON-NLS-1$
		
		try {

			// Declared outside the try so the catch can read the effective user and the finally
			// can free the session and remove the debug task at whatever point a failure happened.
			Session session = null;
			NSFSession nsfSession = null;
			ScheduledTask sessionDebugTask = null;
			try {
				String runAsName = ReplicatorAPI.getReplicationRunAsUser();
				// An empty or null run-as name means the current user's session; otherwise a
				// session is opened under that name. Both are wrapped as an NSFSession for the
				// native calls.
				if(StringUtil.isEmpty(runAsName)) {
					session = DominoUtil.getUserSession();
					nsfSession = NapiLotusUtil.fromLotus(DominoAPI.get(), session, false, false);
				} else {
					if(log.isTraceEnabled()) {
						log.trace("{0}: Creating replicator sessions using name {1}", getClass().getSimpleName(), runAsName); //$NON-NLS-1$
					}
					session = DominoUtil.getNamedSession(runAsName);
					nsfSession = NapiLotusUtil.fromLotus(DominoAPI.get(), session, false, false);
				}

				File tempDir = ReplicatorAPI.getTemporaryDirectory();
				if(log.isDebugEnabled()) {
					log.debug("{0}: Using temp directory {1}", getClass().getSimpleName(), tempDir); //$NON-NLS-1$
				}
				nsfSession.setTempDir(tempDir);

				// The debug task is created only when trace logging is on, so sessionDebugTask
				// stays null otherwise and the finally block has nothing to remove.
				if(log.isTraceEnabled()) {
					SessionDebugTask debugTask = new SessionDebugTask(nsfSession);
					IntervalScheduler scheduler = new IntervalScheduler();
					scheduler.setIntervalMs(30000);
					sessionDebugTask = Platform.getService(TaskScheduler.class).scheduleTask(debugTask, scheduler);
					log.trace("Added scheduled session-count debug task {0}", sessionDebugTask); //$NON-NLS-1$
				}
				
				DominoUtil.setThreadSession(session);
				
				// Ensure that the Domino platform plugin is registered
				Platform.registerPlugin(PluginDominoPlatform.class);
				
				Map<String,BasicDatabaseAdapter> adapters = ReplicatorAPI.getDatabaseAdaptersByName(false);
				// Captured once before the loop so every definition in this pass sees the same
				// value; initialized itself only changes in the finally block.
				boolean firstRun = !this.initialized;
				for(ReplicatorDefinition definition : schedule.getDefinitions()) {
					String adapterName = definition.getAdapterName();
					String connectionBeanName = definition.getConnectionBeanName();
					
					boolean fromDomino = definition.isFromDomino();
					boolean toDomino = definition.isToDomino();
					boolean autoDeploy = definition.isAutoDeploy();
					
					String pelmerioDbName = definition.getPelmerioDbName();
					BasicDatabaseAdapter adapter = adapters.get(adapterName);
					String nsfName = null;
					// With no matching adapter, pelmerioDbName stays as configured and nsfName
					// stays null. An empty name then skips deployment with a warning.
					if(adapter != null) {
						// An explicit Pelmerio DB name on the definition wins; the adapter's own
						// name is only a fallback.
						if(StringUtil.isEmpty(pelmerioDbName)) {
							pelmerioDbName = adapter.getDbName();
						}
						nsfName = adapter.getNsfName();
					}

					if(log.isTraceEnabled()) {
						log.trace("Replicator: initializing replication with adapter {0}, connection bean {1}", adapterName, connectionBeanName); //$NON-NLS-1$
					}
						
					progress.endTask(0, "Initializing"); //$NON-NLS-1$
					// The finally closes the Deploying step even when deployment throws; that
					// exception then ends the whole pass through the outer catch.
					if(autoDeploy && firstRun) {
						progress.beginTask(0, "Deploying"); //$NON-NLS-1$
						progress.init(pelmerioDbName, ""); //$NON-NLS-1$
						try {
							if(StringUtil.isNotEmpty(pelmerioDbName)) {
								if(log.isTraceEnabled()) {
									log.trace("Replicator: auto-deploying database {0} with connection bean {1}",pelmerioDbName, connectionBeanName); //$NON-NLS-1$
								}

								ReplicatorAPI.autoDeployPelmerioDatabase("Auto-Deployed Pelmerio Database", pelmerioDbName, adapter, definition.getDatabaseVersion(), connectionBeanName);
							} else if (log.isWarnEnabled()) {
								log.warn("Replicator: unable to determine target Pelmerio DB name for adapter {0}", adapterName); //$NON-NLS-1$
							}
						} finally {
							progress.endTask(0, "Deployed"); //$NON-NLS-1$
						}
					}
					// A definition without instance IDs replicates once with a null instance;
					// otherwise it replicates once per ID, each with its own progress init, timing
					// and log entry.
					boolean isInstanceIdBased = !definition.getInstanceIds().isEmpty();
					if(!isInstanceIdBased) {
						progress.setType(DominoBeanTaskProgress.Type.REPLICATE);
						progress.init(pelmerioDbName, ""); //$NON-NLS-1$
						long startTime = System.currentTimeMillis();
						if(adapter != null) {
							cargo.put("sourceDbPath", adapter.getNsfName(null)); //$NON-NLS-1$
						}
						// The Pelmerio DB name passed here is the one configured on the
						// definition, not the adapter fallback computed above, which appears only
						// in progress and log metadata.
						ReplicatorAPI.runReplication(adapterName, connectionBeanName, null, nsfSession, fromDomino, toDomino, progress, definition.getPelmerioDbName(), cargo);
						String msg = StringUtil.format("Replicator: finished replication with adapter {0}, connection bean {1}", adapterName, connectionBeanName);
						if(log.isTraceEnabled()) {
							log.trace(msg);
						}
						// metaDuration is the milliseconds since startTime for this replication
						// alone; metaManual is "Y" only for a MANUAL trigger, and metaRunAs is the
						// effective user of the session in use.
						ReplicatorLog.logToDatabase(Logger.LOG_INFO_LEVEL, msg, "", schedule.getScheduleDocumentId(), getClass().getSimpleName(), JsonUtil.toJson(
							"metaDocumentId", schedule.getScheduleDocumentId(), //$NON-NLS-1$
							"metaDuration", System.currentTimeMillis()-startTime, //$NON-NLS-1$
							"metaCount", progress.getProcessed(), //$NON-NLS-1$
							"metaSourceMethod", getClass().getName()+"#execute", //$NON-NLS-1$
							"metaConnectionBean", connectionBeanName, //$NON-NLS-1$
							"metaAdapterName", adapterName, //$NON-NLS-1$
							"metaPelmerioDbName", pelmerioDbName, //$NON-NLS-1$
							"metaNsfName", nsfName, //$NON-NLS-1$
							"metaScheduleTitle", schedule.getTitle(), //$NON-NLS-1$
							"metaManual", trigger == ReplicationTrigger.MANUAL ? "Y" : "N", //$NON-NLS-1$ //$NON-NLS-2$
							"metaTrigger", trigger.name(), //$NON-NLS-1$
							"metaRunAs", nsfSession.getEffectiveUserName() //$NON-NLS-1$
						));
					} else {
						// Instances run in list order; an exception from one stops the remaining
						// instances and definitions of this pass.
						for(String instanceId : definition.getInstanceIds()) {
							progress.setType(DominoBeanTaskProgress.Type.REPLICATE);
							progress.init(adapterName, instanceId);
							long startTime = System.currentTimeMillis();
							if(adapter != null) {
								cargo.put("sourceDbPath", adapter.getNsfName(instanceId)); //$NON-NLS-1$
							}
							ReplicatorAPI.runReplication(adapterName, connectionBeanName, instanceId, nsfSession, fromDomino, toDomino, progress, definition.getPelmerioDbName(), cargo);
							String msg = StringUtil.format("Replicator: finished replication with adapter {0}, connection bean {1}, instance {2}", adapterName, connectionBeanName, instanceId);
							if(log.isTraceEnabled()) {
								log.trace(msg);
							}
							ReplicatorLog.logToDatabase(Logger.LOG_INFO_LEVEL, msg, "", schedule.getScheduleDocumentId(), getClass().getSimpleName(), JsonUtil.toJson(
								"metaDocumentId", schedule.getScheduleDocumentId(), //$NON-NLS-1$
								"metaDuration", System.currentTimeMillis()-startTime, //$NON-NLS-1$
								"metaCount", progress.getProcessed(), //$NON-NLS-1$
								"metaInstanceId", instanceId, //$NON-NLS-1$
								"metaSourceMethod", getClass().getName()+"#execute", //$NON-NLS-1$
								"metaConnectionBean", connectionBeanName, //$NON-NLS-1$
								"metaAdapterName", adapterName, //$NON-NLS-1$
								"metaPelmerioDbName", pelmerioDbName, //$NON-NLS-1$
								"metaScheduleTitle", schedule.getTitle(), //$NON-NLS-1$
								"metaManual", trigger == ReplicationTrigger.MANUAL ? "Y" : "N", //$NON-NLS-1$ //$NON-NLS-2$
								"metaTrigger", trigger.name(), //$NON-NLS-1$
								"metaRunAs", nsfSession.getEffectiveUserName() //$NON-NLS-1$
							));
						}
					}
				}
				if(log.isInfoEnabled()) {
					log.info("Replicator: replication complete"); //$NON-NLS-1$
				}
			} catch(Throwable t) {
				// A cancel returns without logging or rethrowing; both finally blocks still run
				// and mark the progress CANCELED, and the early return also skips the rerun check
				// at the end.
				if(DominoUtils.isCancelException(t)) {
					canceled = true;
					return null;
				} else {
					// The effective user is read only from a session whose reference is still
					// valid; if reading it fails, that error is logged and the entry gets a null
					// run-as.
					String runAsUser = null;
					try {
						if(nsfSession != null && nsfSession.isRefValid()) {
							runAsUser = nsfSession.getEffectiveUserName();
						}
					} catch(DominoException e) {
						Platform.log(e);
					}
					ReplicatorLog.logToDatabase(t, getClass().getSimpleName(), JsonUtil.toJson(
						"metaDocumentId", schedule.getScheduleDocumentId(), //$NON-NLS-1$
						"metaSourceMethod", getClass().getName()+"#execute", //$NON-NLS-1$
						"metaScheduleTitle", schedule.getTitle(), //$NON-NLS-1$
						"metaManual", trigger == ReplicationTrigger.MANUAL ? "Y" : "N", //$NON-NLS-1$ //$NON-NLS-2$
						"metaTrigger", trigger.name(), //$NON-NLS-1$
						"metaRunAs", runAsUser //$NON-NLS-1$
					));
					// Temporary unavailability is logged only as a warning, while other errors are
					// logged with the throwable, but both were already written to the database
					// above and both are rethrown as TaskException.
					if(DominoUtils.isDatabaseTemporarilyUnavailable(t)) {
						if(log.isWarnEnabled()) {
							log.warn("Replicator: database temporarily unavailable with schedule {0}: {1}", schedule, t); //$NON-NLS-1$
						}
					} else {
						if(log.isErrorEnabled()) {
							log.e(t, "Replicator: error during replication with schedule {0}", schedule); //$NON-NLS-1$
						}
					}
					// Rethrowing skips the rerun check, so a requested rerun is not started after
					// a failed pass.
					throw new TaskException(t);
				}
			} finally {
				if(log.isDebugEnabled()) {
					log.debug("Terminating {0}, thread {1}", this, Thread.currentThread()); //$NON-NLS-1$
				}
				// Set in the finally block so that a failed first pass still counts as initialized
				this.initialized = true;
				if(nsfSession != null) {
					nsfSession.free();
				}
				
				if(sessionDebugTask != null) {
					if(log.isDebugEnabled()) {
						log.debug("Disabling scheduled session-count debug task {0}", sessionDebugTask); //$NON-NLS-1$
					}
					Platform.getService(TaskScheduler.class).removeScheduledTask(sessionDebugTask);
				}
			}
		} finally {
			// Runs after the inner finally, so the final state is set only once the session is
			// freed; CANCELED only when the cancel branch ran, COMPLETE otherwise, including after
			// a failure.
			progress.setType(canceled ? DominoBeanTaskProgress.Type.CANCELED : DominoBeanTaskProgress.Type.COMPLETE);
			// The last step's label is the ISO 8601 time at which the pass ended.
			progress.beginTask(0, DateTimeISO8601.formatISO8601(System.currentTimeMillis()));
		}
			
		// A rerun requested while the pass ran is read from the progress object and stored, so
		// getTrigger in the nested pass reports it; null clears a trigger left from an earlier
		// rerun.
		ReplicationTrigger rerun = progress.getRerunRequested();
		this.stackedTrigger = rerun;
		if(rerun != null) {
			progress.beginRerun();
			// The rerun calls doExecute recursively on the same thread and claims the schedule
			// again; each chained rerun adds a stack frame until a pass ends with no rerun
			// request.
			this.doExecute(executorContext);
		}
		return null;
	}
}
