/*
 * Starts the host on a copy of the stub data, plus an SMTP server on the port set in the platform
 * properties. It tests the Domino notification pieces against demo/notify.nsf. The Groovy event
 * builder manager installs triggers from a script stored in a design file document, and runs that
 * script only when a designer last updated it. The changes, view and field triggers each handle
 * their documents once and honour maxEntries. The persistence service stores JSON in documents
 * keyed by name. The builder and the script both build XPages URLs.
 */
package com.pelmerio.domino.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.domino.events.DominoDocumentChangesTrigger;
import com.pelmerio.domino.events.DominoDocumentFieldTrigger;
import com.pelmerio.domino.events.DominoViewTrigger;
import com.pelmerio.domino.platform.DominoDatabasePersistenceService;
import com.pelmerio.domino.platform.DominoPersistenceService;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.Host;

public class NotificationsTest {

	private static final String DB = "demo/notify.nsf"; //$NON-NLS-1$
	/**
	 * The UNID of the document whose $FileData item holds the event script.
	 */
	private static final String DESIGN_FILE = "7E1A2B3C4D5E4F60A1B2C3D4E5F600F1"; //$NON-NLS-1$
	private static final String ANN = "CN=Ann Smith/O=Pelmerio", BOB = "CN=Bob Jones/O=Pelmerio"; //$NON-NLS-1$ //$NON-NLS-2$
	private static GreenMail smtp;
	private static Database db;

	@BeforeClass
	public static void start() throws Exception {
		Host.useDataCopy(new File("../stubs/data"), new File("target/notify-data")); //$NON-NLS-1$ //$NON-NLS-2$
		Host.start(-1);
		// The SMTP server listens where the sample pelmerio.properties sends the mail
		smtp = new GreenMail(new ServerSetup(Integer.parseInt(Platform.getProperty("mail.smtp.port")), "127.0.0.1", "smtp")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		smtp.start();
		// A null server opens the database locally.
		db = NotesFactory.createSession().getDatabase(null, DB);
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	@Test
	public void changesTriggerOfTheDesignFileMailsASavedDocumentOnce() throws Exception {
		DominoPersistenceService state = new DominoPersistenceService().database(DB);
		// Clearing the saved state and the mailboxes makes the first run start fresh, and makes
		// the only mail be the one sent by this test.
		state.delete("requests"); //$NON-NLS-1$
		smtp.purgeEmailFromAllMailboxes();
		DominoGroovyEventBuilderManager manager = new DominoGroovyEventBuilderManager("http://localhost", DB); //$NON-NLS-1$
		manager.install();
		try {
			assertEquals(1, manager.getTriggers().size());
			DominoDocumentChangesTrigger trigger = (DominoDocumentChangesTrigger)manager.getTriggers().get(0);
			// The first run (at install) finds nothing but keeps its date
			for(int i=0; i<50 && state.load("requests")==null; i++) { //$NON-NLS-1$
				Thread.sleep(100);
			}
			assertNotNull(state.load("requests").getJavaDate("date")); //$NON-NLS-1$ //$NON-NLS-2$

			// A Memo document is saved alongside the request, so the single mail received shows
			// that documents of other forms are left out.
			Document other = db.createDocument();
			other.replaceItemValue("Form", "Memo"); //$NON-NLS-1$ //$NON-NLS-2$
			other.save();
			Document doc = db.createDocument();
			doc.replaceItemValue("Form", "Request"); //$NON-NLS-1$ //$NON-NLS-2$
			doc.replaceItemValue("Subject", "New chairs"); //$NON-NLS-1$ //$NON-NLS-2$
			doc.replaceItemValue("Approver", ANN); //$NON-NLS-1$
			doc.save();

			// Calling execute directly runs the trigger on the test thread instead of waiting for
			// its schedule.
			trigger.execute(null);
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("Request: New chairs", mail.getSubject()); //$NON-NLS-1$
			// The recipient is Ann's mail address, not the Notes name stored in Approver.
			assertEquals("ann.smith@example.com", mail.getAllRecipients()[0].toString()); //$NON-NLS-1$
			assertEquals("notifications@example.com", mail.getFrom()[0].toString()); //$NON-NLS-1$
			assertEquals("Please review it: http://localhost/demo/notify.nsf/request.xsp?documentId="+doc.getUniversalID()+"&action=editDocument", //$NON-NLS-1$ //$NON-NLS-2$
					GreenMailUtil.getBody(mail).trim());

			// The date moved on: a second run sends nothing new
			trigger.execute(null);
			// Waiting 500 ms for a second message, and getting none, shows the saved document is
			// not mailed twice.
			assertFalse(smtp.waitForIncomingEmail(500, 2));
		} finally {
			manager.uninstall();
		}
	}

	@Test
	public void designFileRunsOnlySignedByADesignerAndIsReloadedWhenChanged() throws Exception {
		Document file = db.getDocumentByUNID(DESIGN_FILE);
		String dsl = file.getItemValueString("$FileData"); //$NON-NLS-1$
		final boolean[] stopped = {false};
		// The refresh can be stopped through the stopped flag, and a 100 ms refresh interval makes
		// reloads of the changed design file happen quickly.
		DominoGroovyEventBuilderManager manager = new DominoGroovyEventBuilderManager(new DominoGroovyEventBuilder("http://localhost", DB) { //$NON-NLS-1$
			@Override
			protected boolean shouldRefreshTriggers() {
				return !stopped[0] && super.shouldRefreshTriggers();
			}
		}, null) {
			@Override
			protected long getRefreshInterval() {
				return 100;
			}
		};
		try {
			// No last updater, or last updated by an Author: the script does not run
			changeDesignFile(dsl);
			manager.install();
			assertTrue(manager.getTriggers().isEmpty());
			// The last name in $UpdatedBy is the one that counts. BOB is last here, and the script
			// is still not run.
			changeDesignFile(dsl, ANN, BOB);
			manager.install();
			assertTrue(manager.getTriggers().isEmpty());

			// A script whose trigger fails to install, then a good one: the refresh job goes on
			changeDesignFile(dsl.replace("'30s'", "'soon'"), BOB, ANN); //$NON-NLS-1$ //$NON-NLS-2$
			for(int i=0; i<50 && manager.getBuilder().shouldRefreshTriggers(); i++) {
				Thread.sleep(100);
			}
			assertTrue(manager.getTriggers().isEmpty());
			Thread.sleep(1100); // the design file's date counts in seconds
			// The pause before this save gives the file a later date than the failed version, so
			// the refresh sees a change and loads the good script, with ANN last.
			changeDesignFile(dsl, BOB, ANN);
			for(int i=0; i<50 && manager.getTriggers().isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertEquals(1, manager.getTriggers().size());
		} finally {
			// Stopping the refresh before uninstalling keeps a reload from installing triggers
			// afterwards. The script is restored with ANN as the last updater, so the other tests
			// find a runnable script.
			stopped[0] = true;
			Thread.sleep(300); // a reload under way ends first
			manager.uninstall();
			changeDesignFile(dsl, ANN);
		}
	}

	private static void changeDesignFile(String dsl, String... updatedBy) throws Exception {
		Document file = db.getDocumentByUNID(DESIGN_FILE);
		file.replaceItemValue("$FileData", dsl); //$NON-NLS-1$
		// The updaters are written as a Vector, so the item holds several values. No arguments
		// give an empty list, which means no last updater.
		file.replaceItemValue("$UpdatedBy", new java.util.Vector<String>(Arrays.asList(updatedBy))); //$NON-NLS-1$
		file.save();
	}

	@Test
	public void changesTriggerLeavesTheDocumentsPastMaxEntriesToTheNextRun() throws Exception {
		final List<String> seen = new ArrayList<String>();
		DominoDocumentChangesTrigger trigger = new DominoDocumentChangesTrigger().triggerId("limited").database(DB).forms("Request") //$NON-NLS-1$ //$NON-NLS-2$
				.maxEntries(1).handler(doc -> seen.add(doc.getItemValueString("Subject"))); //$NON-NLS-1$
		// A first run before the documents exist sets the starting point, so the Request documents
		// already in the database are not handled.
		trigger.execute(null);
		for(String subject : new String[] {"Desk", "Lamp"}) { //$NON-NLS-1$ //$NON-NLS-2$
			Document doc = db.createDocument();
			doc.replaceItemValue("Form", "Request"); //$NON-NLS-1$ //$NON-NLS-2$
			doc.replaceItemValue("Subject", subject); //$NON-NLS-1$
			doc.save();
		}
		trigger.execute(null);
		trigger.execute(null);
		trigger.execute(null);
		// With maxEntries(1), the first run handles Desk and the second Lamp, and the third finds
		// nothing. Lamp is left for the next run, not lost, and nothing is handled twice.
		assertEquals(Arrays.asList("Desk", "Lamp"), seen); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void viewTriggerHandlesTheViewEntriesOnceAndAtMostMaxEntriesARun() throws Exception {
		final List<String> seen = new ArrayList<String>();
		DominoViewTrigger trigger = new DominoViewTrigger().database("demo/contacts.nsf").view("Contacts") //$NON-NLS-1$ //$NON-NLS-2$
				.itemFilter("Notified").maxEntries(2).handler(doc -> seen.add(doc.getItemValueString("LastName"))); //$NON-NLS-1$ //$NON-NLS-2$
		trigger.execute(null);
		// With maxEntries(2), the first run handles two entries, the second the remaining one, and
		// the third none.
		assertEquals(Arrays.asList("Doe", "Mustermann"), seen); //$NON-NLS-1$ //$NON-NLS-2$
		trigger.execute(null);
		trigger.execute(null);
		assertEquals(Arrays.asList("Doe", "Mustermann", "Roe"), seen); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void fieldTriggerHandlesMarkedDocumentsAndRemovesTheMark() throws Exception {
		final List<String> seen = new ArrayList<String>();
		DominoDocumentFieldTrigger trigger = new DominoDocumentFieldTrigger().database(DB).forms("Request") //$NON-NLS-1$
				.handler(doc -> seen.add(doc.getItemValueString("Subject"))); //$NON-NLS-1$
		// No Request document carries the value "2", so nothing is handled.
		trigger.fieldValue("2").execute(null); //$NON-NLS-1$
		assertTrue(seen.isEmpty());
		trigger.fieldValue(null).execute(null);
		// The run before this removed the mark from the one document it handled, so this run adds
		// nothing to seen.
		trigger.execute(null);
		assertEquals(Arrays.asList("Laptop for Bob"), seen); //$NON-NLS-1$
		assertFalse(db.getDocumentByUNID("7E1A2B3C4D5E4F60A1B2C3D4E5F60001").hasItem(DominoDocumentFieldTrigger.DEFAULT_FIELD)); //$NON-NLS-1$
	}

	@Test
	public void persistenceLoadsSavesAndDeletesJsonUnderAKey() throws Exception {
		DominoPersistenceService svc = new DominoPersistenceService().database(DB);
		assertNull(svc.load("my/key")); //$NON-NLS-1$
		svc.save("my/key", JsonObject.of("n", 1)); //$NON-NLS-1$ //$NON-NLS-2$
		svc.save("my/key", JsonObject.of("n", 2)); //$NON-NLS-1$ //$NON-NLS-2$
		// The document's UNID is the MD5 of the key's UTF-8 bytes, as 32 upper-case hex digits
		// padded with zeros. Saving the same key twice therefore updates one document, and its n
		// is 2.
		Document doc = db.getDocumentByUNID(String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest("my/key".getBytes(StandardCharsets.UTF_8))))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("DwoPersistedObject", doc.getItemValueString("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("my/key", doc.getItemValueString("key")); //$NON-NLS-1$ //$NON-NLS-2$
		// A service built on the already opened Database reads and deletes the same document as
		// the one built from the path.
		DominoDatabasePersistenceService inDb = new DominoDatabasePersistenceService(db);
		assertEquals(2, inDb.load("my/key").getInt("n")); //$NON-NLS-1$ //$NON-NLS-2$
		inDb.delete("my/key"); //$NON-NLS-1$
		assertNull(svc.load("my/key")); //$NON-NLS-1$
		// Deleting a key that is already gone raises nothing.
		svc.delete("my/key"); //$NON-NLS-1$

		// A database that can't be opened: each call fails and says what it did
		DominoPersistenceService none = new DominoPersistenceService().database("none.nsf"); //$NON-NLS-1$
		try {
			none.delete("my/key"); //$NON-NLS-1$
			fail();
		} catch(JsonException ex) {
			// The message names the operation and the key.
			assertEquals("Error while deleting persisted object unid my/key", ex.getMessage()); //$NON-NLS-1$
		}
	}

	@Test
	public void xpagesUrlsOfTheBuilderAndTheScript() throws Exception {
		// The builder has its own database, apps/mobile.nsf, which hosts the pages when no other
		// database is given.
		DominoGroovyEventBuilder builder = new DominoGroovyEventBuilder("http://server1", "apps/mobile.nsf"); //$NON-NLS-1$ //$NON-NLS-2$
		// The 3-argument form takes the page, the target database and the document id. The page is
		// opened in the builder's database, and the target is passed as databaseName. "/" is
		// encoded as %2F and the space as %20, and ".xsp" is added to "request".
		assertEquals("http://server1/apps/mobile.nsf/request.xsp?databaseName=demo%2Fnotify.nsf&documentId=A%20B&action=editDocument", //$NON-NLS-1$
				builder.xpagesUrl("request", DB, "A B")); //$NON-NLS-1$ //$NON-NLS-2$
		// When the page's database is the target database, no databaseName parameter is added. A
		// page name that already ends in ".xsp" is kept as it is.
		assertEquals("http://server1/demo/notify.nsf/request.xsp?documentId=AB&action=editDocument", //$NON-NLS-1$
				builder.xpagesUrl(DB, "request.xsp", DB, "AB")); //$NON-NLS-1$ //$NON-NLS-2$
		// In the script, the 3-argument form takes the page's database first, followed by the page
		// and the id. The 4-argument form takes the page's database, the target database, the page
		// and the id. That order differs from the builder's own 4-argument call above.
		Object urls = DSLDominoEventBuilderScript.createScript("[xpagesUrl('demo/notify.nsf', 'request', 'AB'), " //$NON-NLS-1$
				+"xpagesUrl('apps/mobile.nsf', 'demo/notify.nsf', 'request', 'AB')]", null, builder).run(); //$NON-NLS-1$
		assertEquals(Arrays.asList("http://server1/demo/notify.nsf/request.xsp?documentId=AB&action=editDocument", //$NON-NLS-1$
				"http://server1/apps/mobile.nsf/request.xsp?databaseName=demo%2Fnotify.nsf&documentId=AB&action=editDocument"), urls); //$NON-NLS-1$
	}
}
