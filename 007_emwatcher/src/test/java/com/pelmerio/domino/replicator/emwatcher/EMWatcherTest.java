package com.pelmerio.domino.replicator.emwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.pelmerio.domino.replicator.servlet.service.DominoBeanTaskProgress;
import com.pelmerio.domino.replicator.servlet.service.PelmerioReplicatorService;
import com.pelmerio.domino.replicator.util.ReplicationTrigger;
import com.pelmerio.domino.replicator.util.ReplicatorConfigUtil;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.SessionImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lotus.domino.Document;
import lotus.domino.NotesFactory;
import standin.host.Host;

/** The EM watcher as the host runs it on the sample data: a saved note in demo/contacts.nsf runs the EM schedule. */
public class EMWatcherTest {
	private static final String EM_SCHEDULE = "A1C0F16D2E3B4A5C8D9E0F1A2B3C4D0E", JOHN = "5C3D2E1F0A9B48C7D6E5F4A3B2C1D001"; //$NON-NLS-1$ //$NON-NLS-2$

	@BeforeClass
	public static void start() throws Exception {
		Host.stop();
		Host.useDataCopy(new File("../stubs/data"), new File("target/emwatcher-data")); //$NON-NLS-1$ //$NON-NLS-2$
		Host.start(-1);
		awaitRun(ReplicationTrigger.SCHEDULED, 0); // the every-minute schedule deploys the JSON database
	}

	@AfterClass
	public static void stop() throws Exception {
		Host.stop(); // as the console's quit does
		for(int i = 0; i<100 && brokerRuns(); i++) {
			Thread.sleep(50);
		}
		assertFalse(brokerRuns());
	}

	@Test
	public void aSavedContactRunsTheEMScheduleIntoTheJsonStore() throws Exception {
		long since = System.currentTimeMillis();
		Document john = NotesFactory.createSession().getDatabase("", "demo/contacts.nsf").getDocumentByUNID(JOHN); //$NON-NLS-1$ //$NON-NLS-2$
		john.replaceItemValue("LastName", "Doe-Saved"); //$NON-NLS-1$ //$NON-NLS-2$
		john.save();
		assertEquals(EM_SCHEDULE, awaitRun(ReplicationTrigger.EM, since).getSchedule().getScheduleDocumentId());
		assertNotNull(NotesFactory.createSession().getDatabase("", "pelmeriosync.nsf").search("Form=\"LogEntry\" & ContextUNID=\""+EM_SCHEDULE+"\" & metaTrigger=\"EM\"").getFirstDocument()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		SessionImpl store = ReplicatorConfigUtil.getServerInstance((JsonDb)ReplicatorAPI.getConnectionBean("jsondb")).createSystemSession(null); //$NON-NLS-1$
		try {
			assertEquals("Doe-Saved", store.getDatabase("Contacts").getStore("_default").loadDocument(JOHN).getJson().get("lastname")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} finally {
			store.close();
		}
	}

	@Test
	public void onlyAWatchedPathTriggersWhateverItsSeparatorsAndCase() throws Exception {
		BlockingQueue<String> queue = C.queue(C.DBWATCHER_QUEUE, false);
		long since = System.currentTimeMillis();
		queue.offer("names.nsf"); //$NON-NLS-1$
		queue.offer("demo/notify.nsf"); //$NON-NLS-1$
		for(int i = 0; i<100 && !queue.isEmpty(); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(1000);
		assertNull(run(ReplicationTrigger.EM, since));
		queue.offer("DEMO\\Contacts.NSF"); //$NON-NLS-1$
		assertEquals(EM_SCHEDULE, awaitRun(ReplicationTrigger.EM, since).getSchedule().getScheduleDocumentId());
	}

	/** A run with that trigger that began at or after the time, null when none did. */
	private static DominoBeanTaskProgress run(ReplicationTrigger trigger, long since) {
		for(DominoBeanTaskProgress p : new ArrayList<DominoBeanTaskProgress>(PelmerioReplicatorService.instance.getActiveProgressMonitors())) {
			if(p.getTrigger()==trigger && p.getStarted().getTime()>=since) {
				return p;
			}
		}
		return null;
	}

	private static DominoBeanTaskProgress awaitRun(ReplicationTrigger trigger, long since) throws Exception {
		for(int i = 0; i<400; i++) {
			DominoBeanTaskProgress p = run(trigger, since);
			if(p!=null && p.isComplete()) {
				return p;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no finished "+trigger+" run"); //$NON-NLS-1$
	}

	private static boolean brokerRuns() {
		for(StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for(StackTraceElement e : stack) {
				if(e.getClassName().equals(EMReplicatorBroker.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}
}
