/*
 * Tests the replicator service on a host started over a fresh copy of the sample data: the
 * schedule runs by itself, the console commands stop, start and restart it, and a clear empties
 * the JSON database. All tests share the one host and service that start() brings up, so each test
 * first puts the service into the state it needs, stopping it or starting it again. The helpers
 * poll every 50 ms until a deadline. awaitRun scans the service's progress monitors, awaitStatus
 * reads the console status, awaitLogEntry searches the admin database, and contact reads the JSON
 * store directly.
 */
package com.pelmerio.domino.replicator.servlet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.pelmerio.domino.replicator.schedule.ReplicatorSchedule;
import com.pelmerio.domino.replicator.util.ReplicationTrigger;

import com.pelmerio.domino.replicator.util.ReplicatorConfigUtil;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.SessionImpl;

import java.io.File;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lotus.domino.Document;
import lotus.domino.NotesFactory;
import standin.host.Host;

/** The replicator service as the host runs it on the sample data: its schedule, console commands and clear. */
public class ReplicatorServiceTest {
	/**
	 * SCHEDULE is matched against schedule document ids and against the ContextUNID of log
	 * entries. JOHN is the key of a contact loaded from the Contacts store.
	 */
	private static final String SCHEDULE = "A1C0F16D2E3B4A5C8D9E0F1A2B3C4D04", JOHN = "5C3D2E1F0A9B48C7D6E5F4A3B2C1D001"; //$NON-NLS-1$ //$NON-NLS-2$

	@BeforeClass
	public static void start() throws Exception {
		Host.stop(); // a fresh host, whose service reads this data copy
		Host.useDataCopy(new File("../stubs/data"), new File("target/replicator-data")); //$NON-NLS-1$ //$NON-NLS-2$
		Host.start(-1);
		// A since of 0 accepts any finished run, since every start time is at or after it.
		awaitRun(0); // the service ran the schedule by itself
	}

	@AfterClass
	public static void stop() throws Exception {
		Host.stop();
		// Once the host stops, the service clears its static instance, and the later helpers
		// depend on that instance.
		assertNull(PelmerioReplicatorService.instance);
	}

	@Test
	public void theSampleScheduleRunsByItselfDeploysAndLogs() throws Exception {
		assertEquals("John", contact(JOHN).get("firstname")); //$NON-NLS-1$ //$NON-NLS-2$
		// The formula is ANDed with the LogEntry form and this schedule's ContextUNID, so only
		// this schedule's scheduled runs match.
		Document entry = awaitLogEntry("metaTrigger=\"SCHEDULED\""); //$NON-NLS-1$
		assertEquals("Replicator: finished replication with adapter Contacts, connection bean jsondb", entry.getItemValueString("Summary")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Contacts|demo/contacts.nsf", entry.getItemValueString("metaPelmerioDbName")+"|"+entry.getItemValueString("metaNsfName")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	public void consoleCommandsStopStartAndRestartScheduling() throws Exception {
		long since = System.currentTimeMillis();
		// A restart schedules anew, and the run that follows starts after since, so awaitRun does
		// not accept the run from start().
		assertEquals("Pelmerio replicator restarted\n", Host.command("pelmerio restart")); //$NON-NLS-1$ //$NON-NLS-2$
		awaitRun(since); // scheduled anew, the schedule runs at once
		assertEquals("PelmerioReplicatorService: RUNNING (Pelmerio Community Edition (no licence key), configuration database pelmeriosync.nsf)\n", Host.command("pelmerio status")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Pelmerio replicator service stopped\n", Host.command("pelmerio stop")); //$NON-NLS-1$ //$NON-NLS-2$
		// The stop reply can come before the status changes, so the status is polled until it
		// shows STOPPED.
		awaitStatus("STOPPED"); //$NON-NLS-1$
		// A second stop changes nothing and only reports that the service is not running.
		assertEquals("Pelmerio replicator is not running\n", Host.command("pelmerio stop")); //$NON-NLS-1$ //$NON-NLS-2$
		since = System.currentTimeMillis();
		// The upper-case command is accepted as well.
		assertEquals("Pelmerio replicator service started\n", Host.command("PELMERIO START")); //$NON-NLS-1$ //$NON-NLS-2$
		awaitRun(since);
		assertEquals("Pelmerio replicator is already running\n", Host.command("pelmerio start")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("", Host.command("pelmerio sing")); // not the replicator's: no service answers //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void clearTargetDatabaseEmptiesTheJsonDatabaseAndLogs() throws Exception {
		// Stopping first keeps a scheduled run from refilling the database between the clear and
		// the check at the end.
		Host.command("pelmerio stop"); // no scheduled run meanwhile //$NON-NLS-1$
		awaitStatus("STOPPED"); //$NON-NLS-1$
		ReplicatorSchedule schedule = schedule();
		// Clears the target of the schedule's first definition only.
		PelmerioReplicatorService.clearTargetDatabase(schedule, schedule.getDefinitions().get(0));
		Document entry = awaitLogEntry("Summary=\"Cleared Pelmerio Database\""); //$NON-NLS-1$
		assertEquals("Cleared connectionBeanName=jsondb, dbName=Contacts", entry.getItemValueString("Detail")); //$NON-NLS-1$ //$NON-NLS-2$
		// After the clear the store holds no document under JOHN, so contact gives null.
		assertNull(contact(JOHN));
		long since = System.currentTimeMillis();
		Host.command("pelmerio start"); //$NON-NLS-1$
		// Restarting runs the schedule at once, which replicates John back into the store.
		awaitRun(since);
		assertNotNull(contact(JOHN));
	}

	@Test
	public void triggersDuringARunAskForARerunAndAClearDoesNot() throws Exception {
		long since = System.currentTimeMillis();
		// Tests may run in any order, so the service may be stopped or running here. Only a
		// "started" reply means a new run to wait for, because "already running" starts nothing.
		if(Host.command("pelmerio start").contains("started")) { //$NON-NLS-1$ //$NON-NLS-2$
			awaitRun(since);
		}
		ReplicatorTaskManager manager = PelmerioReplicatorService.instance.getManager();
		ReplicatorSchedule schedule = schedule();
		DominoBeanTaskProgress run = null;
		// claimScheduleOrStop gives null while the schedule is claimed by a running replication.
		// The loop retries up to 100 times at 50 ms, about 5 s.
		for(int i = 0; i<100 && run==null; i++) { // unless the schedule is running just now
			run = manager.claimScheduleOrStop(schedule, ReplicationTrigger.SCHEDULED, DominoBeanTaskProgress.Type.SETUP);
			Thread.sleep(run==null ? 50 : 0);
		}
		assertNotNull(run);
		try {
			// While run holds the claim, a second scheduled claim and a manual clear are both
			// refused.
			assertNull(manager.claimScheduleOrStop(schedule, ReplicationTrigger.SCHEDULED, DominoBeanTaskProgress.Type.SETUP));
			assertNull(manager.claimScheduleOrStop(schedule, ReplicationTrigger.MANUAL, DominoBeanTaskProgress.Type.CLEAR));
			assertNull(run.getRerunRequested());
			// Triggering during the claimed run does not start a run. Instead it records EM as the
			// rerun request, which the loop below polls for up to 5 s.
			PelmerioReplicatorService.triggerReplication(schedule, ReplicationTrigger.EM);
			for(int i = 0; i<100 && run.getRerunRequested()==null; i++) {
				Thread.sleep(50);
			}
			assertEquals(ReplicationTrigger.EM, run.getRerunRequested());
		} finally {
			// Removing the monitor in finally releases the claim even when an assertion fails, so
			// the manual trigger below is not blocked.
			manager.removeProgressMonitor(run);
		}

		// Idle, a manual trigger runs the schedule at once
		since = System.currentTimeMillis();
		PelmerioReplicatorService.triggerReplication(schedule, ReplicationTrigger.MANUAL);
		DominoBeanTaskProgress manual = awaitRun(since);
		assertEquals(ReplicationTrigger.MANUAL, manual.getTrigger());
		assertEquals("Y", awaitLogEntry("metaTrigger=\"MANUAL\"").getItemValueString("metaManual")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// The cleanup task drops monitors finished over a minute ago (this one never changed type) and keeps recent ones
		Host.command("pelmerio stop"); // no scheduled run replaces the manual one meanwhile //$NON-NLS-1$
		awaitStatus("STOPPED"); //$NON-NLS-1$
		// The monitor is added already COMPLETE with a blank schedule. The loop then waits up to
		// 150 × 50 ms = 7.5 s for the cleanup task to drop it.
		DominoBeanTaskProgress old = manager.addProgressMonitor(Thread.currentThread(), ReplicationTrigger.MANUAL, new ReplicatorSchedule(), DominoBeanTaskProgress.Type.COMPLETE);
		for(int i = 0; i<150 && manager.getActiveProgressMonitors().contains(old); i++) {
			Thread.sleep(50);
		}
		assertFalse(manager.getActiveProgressMonitors().contains(old));
		assertTrue(manager.getActiveProgressMonitors().contains(manual));
	}

	/**
	 * Scans every schedule for the sample id and fails the test when the sample data lacks it.
	 */
	private static ReplicatorSchedule schedule() throws Exception {
		for(ReplicatorSchedule s : ReplicatorAPI.getReplicatorSchedules()) {
			if(SCHEDULE.equals(s.getScheduleDocumentId())) {
				return s;
			}
		}
		throw new AssertionError("no sample schedule"); //$NON-NLS-1$
	}

	/** Waits for a finished run of the sample schedule that began at or after the time. */
	private static DominoBeanTaskProgress awaitRun(long since) throws Exception {
		// 600 tries at 50 ms wait up to 30 s.
		for(int i = 0; i<600; i++) {
			// The list is copied so that the loop scans a snapshot while service threads add or
			// remove monitors.
			for(DominoBeanTaskProgress p : new ArrayList<DominoBeanTaskProgress>(PelmerioReplicatorService.instance.getActiveProgressMonitors())) {
				// A run counts only if it is finished, belongs to the sample schedule and started
				// at or after since. Runs begun before the command are skipped.
				if(p.isComplete() && SCHEDULE.equals(p.getSchedule().getScheduleDocumentId()) && p.getStarted().getTime()>=since) {
					return p;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no run of the schedule"); //$NON-NLS-1$
	}

	private static void awaitStatus(String status) throws Exception {
		// 200 tries at 50 ms, up to 10 s. The match ": STOPPED (" fits the "Name: STATE (…)" form
		// of the status line.
		for(int i = 0; i<200 && !Host.command("pelmerio status").contains(": "+status+" ("); i++) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Thread.sleep(50);
		}
		// Checks once more after the loop, so the test fails if the status never matched.
		assertTrue(Host.command("pelmerio status").contains(": "+status+" (")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The schedule's first log entry in the admin database that the formula selects. */
	private static Document awaitLogEntry(String formula) throws Exception {
		// Up to 10 s. Each try opens a new session and runs a new search, so entries written
		// meanwhile are found.
		for(int i = 0; i<200; i++) {
			Document doc = NotesFactory.createSession().getDatabase("", "pelmeriosync.nsf").search("Form=\"LogEntry\" & ContextUNID=\""+SCHEDULE+"\" & "+formula).getFirstDocument(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			if(doc!=null) {
				return doc;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no log entry "+formula); //$NON-NLS-1$
	}

	/** A contact as the JSON store holds it, null when it holds none. */
	private static JsonObject contact(String unid) throws Exception {
		// A system session on the server instance behind the jsondb connection bean. The finally
		// block always closes it.
		SessionImpl store = ReplicatorConfigUtil.getServerInstance((JsonDb)ReplicatorAPI.getConnectionBean("jsondb")).createSystemSession(null); //$NON-NLS-1$
		try {
			// Contacts are read from the "_default" store of the Contacts database, the store that
			// ContactsManifest defines.
			com.pelmerio.jsonstore.Document doc = store.getDatabase("Contacts").getStore("_default").loadDocument(unid); //$NON-NLS-1$ //$NON-NLS-2$
			return doc!=null ? doc.getJson() : null;
		} finally {
			store.close();
		}
	}
}
