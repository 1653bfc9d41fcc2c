/*
 * Reads the replicator's settings from the configuration note in the admin database and checks
 * them before and after the note is changed: run-as user, temporary directory, log levels and log
 * files. It also round-trips the database beans XML and lists connection beans, drivers and
 * databases with their titles. One session, opened after the host starts, is shared by all tests
 * and freed at the end.
 */
package com.pelmerio.domino.replicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.xml.DomUtil;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.dsl.DSLAdapterUtil;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.util.DominoUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.Host;

/** What the replicator reads from its admin database and the server: configuration, logging, beans, databases. */
public class ReplicatorConfigTest {
	private static File data;
	private static NSFSession session;

	@BeforeClass
	public static void start() throws Exception {
		// Kept absolute, since relative paths from the configuration note resolve against this
		// folder.
		data = Host.useDataCopy(new File("../stubs/data"), new File("target/config-data")).getAbsoluteFile(); //$NON-NLS-1$ //$NON-NLS-2$
		Host.start(-1);
		session = new NSFSession(DominoAPI.get());
	}

	@AfterClass
	public static void stop() {
		session.free();
	}

	@Test
	public void theConfigurationNoteSetsRunAsTemporaryDirectoryAndLogging() throws Exception {
		// as the sample configuration note (console logging only) leaves them
		assertNull(ReplicatorAPI.getReplicationRunAsUser());
		assertEquals(DominoUtil.getSystemTempDirectory(), ReplicatorAPI.getTemporaryDirectory());
		assertFalse(ReplicatorLog.DSL.isInfoEnabled());
		assertEquals(Collections.emptyList(), ReplicatorAPI.getLogFiles());

		NSFNote note = ReplicatorAPI.getOrCreateConfigurationNote(session);
		// Run-as mode 'Name' makes the name in scheduledReplicationRunAsName the run-as user.
		note.set("scheduledReplicationRunAs", "Name"); //$NON-NLS-1$ //$NON-NLS-2$
		note.set("scheduledReplicationRunAsName", "CN=Ann Smith/O=Pelmerio"); //$NON-NLS-1$ //$NON-NLS-2$
		note.set("temporaryDirectory", "pelmerio-temp"); //$NON-NLS-1$ //$NON-NLS-2$
		// Level "1" for the DSL logger turns on its debug output; DSL_LOADER keeps info off.
		note.set("logLevel_DSL", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		note.set("LogDestinations", Arrays.asList("console", "file")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		note.set("LogFilePath", "pelmerio-logs"); //$NON-NLS-1$ //$NON-NLS-2$
		note.save();
		note.free();
		// The logger settings change only when initLoggerConfig reads the saved note, so it must
		// run after save.
		ReplicatorLog.initLoggerConfig();
		try {
			assertEquals("CN=Ann Smith/O=Pelmerio", ReplicatorAPI.getReplicationRunAsUser()); //$NON-NLS-1$
			// The relative 'pelmerio-temp' resolves to a folder under the data directory.
			assertEquals(new File(data, "pelmerio-temp"), ReplicatorAPI.getTemporaryDirectory()); //$NON-NLS-1$
			assertTrue(ReplicatorLog.DSL.isDebugEnabled());
			assertFalse(ReplicatorLog.DSL_LOADER.isInfoEnabled());
			ReplicatorLog.DSL.warn("A line for the log file"); //$NON-NLS-1$
			// Adding the file destination yields exactly one log file, in the LogFilePath folder,
			// holding the line just logged.
			List<File> logs = ReplicatorAPI.getLogFiles();
			assertEquals(1, logs.size());
			assertEquals(new File(data, "pelmerio-logs"), logs.get(0).getParentFile()); //$NON-NLS-1$
			assertTrue(new String(Files.readAllBytes(logs.get(0).toPath()), StandardCharsets.UTF_8).contains("A line for the log file")); //$NON-NLS-1$
		} finally {
			// Restores console-only logging and reads the configuration again, so later tests do
			// not write to the file.
			note = ReplicatorAPI.getOrCreateConfigurationNote(session);
			note.set("LogDestinations", Arrays.asList("console")); //$NON-NLS-1$ //$NON-NLS-2$
			note.save();
			note.free();
			ReplicatorLog.initLoggerConfig();
		}
	}

	@Test
	public void beansXmlConnectionBeansAndDrivers() throws Exception {
		// The XML declaration is stripped with a regular expression so only the markup is
		// compared; before anything is stored the beans document is empty.
		assertEquals("<beans/>", DomUtil.getXMLString(ReplicatorAPI.loadDatabaseBeansXml(session)).replaceAll("<\\?xml[^>]*>\\s*", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String beans = "<beans><bean><type>pelmerio/jsondb</type><name>other</name></bean></beans>"; //$NON-NLS-1$
		// Storing and then loading again must give back the same markup.
		ReplicatorAPI.storeDatabaseBeansXml(session, DomUtil.createDocument(beans));
		assertEquals(beans, DomUtil.getXMLString(ReplicatorAPI.loadDatabaseBeansXml(session)).replaceAll("<\\?xml[^>]*>\\s*", "")); //$NON-NLS-1$ //$NON-NLS-2$

		Map<String, List<String>> names = ReplicatorAPI.getConnectionBeanNames();
		// Connection bean names are grouped by bean type.
		assertEquals(Arrays.asList("jsondb", "remote"), names.get("pelmerio/jsondb")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(names.containsKey("pelmerio/httpclient")); //$NON-NLS-1$
		assertNull(ReplicatorAPI.getConnectionBean("nosuchbean")); //$NON-NLS-1$
		assertEquals(Arrays.asList("jsonfile"), ReplicatorAPI.getKnownDbDrivers()); //$NON-NLS-1$
		assertEquals(Collections.emptyList(), ReplicatorAPI.getDatabaseAdapters(true)); // no adapter plug-in in this part
	}

	@Test
	public void databasesAreListedWithTheirTitles() throws Exception {
		StringBuilder list = new StringBuilder();
		// Each entry is appended as path=title; in the order getDatabaseList returns them.
		for(DSLAdapterUtil.DatabaseInfo info : DSLAdapterUtil.getDatabaseList(session, "")) { //$NON-NLS-1$
			list.append(info.getFilePath()).append('=').append(info.getTitle()).append(';');
		}
		assertEquals("demo/contacts.nsf=Contacts;demo/notify.nsf=Requests;names.nsf=Pelmerio Directory;pelmeriosync.nsf=Pelmerio Sync Admin;", list.toString()); //$NON-NLS-1$
	}
}
