package com.pelmerio.domino.replicator.schedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.tasks.scheduler.schedulers.IntervalScheduler;
import com.pelmerio.domino.Activator;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFDateTime;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.replicator.ReplicatorAPI;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

import standin.host.Host;

/** Schedules as the admin database holds them: interval, daily window, week days, servers and definitions. */
public class ReplicatorScheduleTest {

	@Test
	public void schedulesAreReadFromTheAdminDatabase() throws Exception {
		Host.useDataCopy(new File("../stubs/data"), new File("target/schedule-data")); //$NON-NLS-1$ //$NON-NLS-2$
		Host.start(-1);
		NSFSession session = new NSFSession(DominoAPI.get());
		NSFDatabase admin = ReplicatorAPI.getReplicationAdminDatabase(session);
		try {
			NSFNote note = admin.createNote();
			note.set("Form", ReplicatorSchedule.FORM_NAME); //$NON-NLS-1$
			note.set("title", "Office hours"); //$NON-NLS-1$ //$NON-NLS-2$
			note.set("enabled", "Y"); //$NON-NLS-1$ //$NON-NLS-2$
			note.set("repeatInterval", "2h30m"); //$NON-NLS-1$ //$NON-NLS-2$
			note.set("startTime", new NSFDateTime(new GregorianCalendar(2024, 0, 1, 8, 0).getTime())); //$NON-NLS-1$
			note.set("endTime", new NSFDateTime(new GregorianCalendar(2024, 0, 1, 18, 30, 15).getTime())); //$NON-NLS-1$
			note.set("daysOfWeek", Arrays.asList("Mon", "Fri", "Someday")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			note.set("runOnServer", Arrays.asList("CN=Other/O=Pelmerio")); //$NON-NLS-1$ //$NON-NLS-2$
			note.set("replicators", "[{\"adapterName\": \"Contacts\", \"instanceIds\": \"east\", \"connectionBean\": \"jsondb\", \"types\": [\"Pull\"], \"autoDeploy\": 1, \"databaseVersion\": 2}]"); //$NON-NLS-1$ //$NON-NLS-2$
			note.save();
			note.free();
			note = admin.createNote();
			note.set("Form", ReplicatorSchedule.FORM_NAME); //$NON-NLS-1$
			note.set("title", "Switched off"); //$NON-NLS-1$ //$NON-NLS-2$
			note.set("enabled", "N"); //$NON-NLS-1$ //$NON-NLS-2$
			note.save();
			note.free();
		} finally {
			admin.free();
			session.free();
		}
		List<ReplicatorSchedule> all = ReplicatorAPI.getAllReplicatorSchedules();
		assertEquals(4, all.size());
		assertEquals(3, ReplicatorAPI.getReplicatorSchedules().size()); // enabled ones only
		Collection<String> thisServer = Activator.getDefault().getServerNameList();

		// The sample: every minute, all days, all day long, on this server
		ReplicatorSchedule sample = all.get(0);
		assertEquals("Contacts every minute", sample.getTitle()); //$NON-NLS-1$
		IntervalScheduler scheduler = sample.toIntervalScheduler();
		assertEquals(60000, scheduler.getIntervalMs());
		assertEquals(-1, scheduler.getStartTimeMs());
		assertArrayEquals(new boolean[] { true, true, true, true, true, true, true }, sample.getDaysOfWeek());
		assertTrue(sample.canRunOnServer(thisServer));
		ReplicatorDefinition definition = sample.getDefinitions().get(0);
		assertEquals("Contacts|jsondb|[]|true|true|true", definition.getAdapterName()+"|"+definition.getConnectionBeanName()+"|"+definition.getInstanceIds()+"|"+definition.isFromDomino()+"|"+definition.isToDomino()+"|"+definition.isAutoDeploy()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

		// Office hours on Mondays and Fridays, on another server
		ReplicatorSchedule office = all.get(2);
		scheduler = office.toIntervalScheduler();
		assertEquals(9000000, scheduler.getIntervalMs());
		assertEquals(8*3600000, scheduler.getStartTimeMs());
		assertEquals(18*3600000+30*60000+15000, scheduler.getEndTimeMs());
		assertArrayEquals(new boolean[] { false, true, false, false, false, true, false }, office.getDaysOfWeek());
		long saturdayNoon = new GregorianCalendar(2024, 5, 1, 12, 0).getTimeInMillis();
		assertEquals(new GregorianCalendar(2024, 5, 3, 8, 0).getTimeInMillis(), scheduler.getNextExecutionTime(saturdayNoon, -1)); // Monday morning
		assertFalse(office.canRunOnServer(thisServer));
		assertTrue(office.canRunOnServer(Collections.singleton("CN=Other/O=Pelmerio"))); //$NON-NLS-1$
		definition = office.getDefinitions().get(0);
		assertEquals("[east]|true|false|true|2", definition.getInstanceIds()+"|"+definition.isFromDomino()+"|"+definition.isToDomino()+"|"+definition.isAutoDeploy()+"|"+definition.getDatabaseVersion()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		// Without interval, days or servers: every 30 minutes, on no day, on any server
		ReplicatorSchedule off = all.get(3);
		assertFalse(off.isEnabled());
		assertEquals(1800000, off.getIntervalMs());
		assertEquals(-1, off.toIntervalScheduler().getNextExecutionTime(saturdayNoon, -1));
		assertTrue(off.canRunOnServer(Collections.singleton("CN=Other/O=Pelmerio"))); //$NON-NLS-1$
		assertTrue(off.getDefinitions().isEmpty());
	}
}
